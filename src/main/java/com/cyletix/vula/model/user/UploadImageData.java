/*
 * Gson payload of an image upload, holding the URL returned for the stored image.
 */
package com.cyletix.vula.model.user;

import com.google.gson.annotations.SerializedName;

public class UploadImageData {
	
	@SerializedName("url")
	private String url;

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

}
