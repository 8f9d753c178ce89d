/*
 * Envelope whose data field holds the updated picture payload. It has no @SerializedName, so Gson
 * matches the JSON key "data".
 */
package com.cyletix.vula.model.user;

import com.cyletix.vula.model.BaseResponse;

public class UpdateUserProfilePictureResponse extends BaseResponse {

	private UpdateUserProfilePicture data;

	/**
	 * @return the data
	 */
	public UpdateUserProfilePicture getData() {
		return data;
	}
	
}
