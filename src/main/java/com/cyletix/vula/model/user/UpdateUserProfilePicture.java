/*
 * Payload read from a profile picture update response, exposing only the new picture URL.
 */
package com.cyletix.vula.model.user;

import com.google.gson.annotations.SerializedName;

public class UpdateUserProfilePicture {
	
	@SerializedName("picture_url")
	private String pictureUrl;

	/**
	 * @return the pictureUrl
	 */
	public String getPictureUrl() {
		return pictureUrl;
	}
}
