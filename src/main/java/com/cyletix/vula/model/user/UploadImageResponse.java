/*
 * Response envelope for an image upload. Its unannotated data field maps to the JSON key of the
 * same name.
 */
package com.cyletix.vula.model.user;

import com.cyletix.vula.model.BaseResponse;

public class UploadImageResponse extends BaseResponse {
	
	private UploadImageData data;

	/**
	 * @return the data
	 */
	public UploadImageData getData() {
		return data;
	}
	
}
