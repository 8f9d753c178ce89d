/*
 * Envelope for a user's practice and its services. Gson fills the payload from the data key by
 * field name.
 */
package com.cyletix.vula.model.user;

import com.cyletix.vula.model.BaseResponse;

public class UserPracticeServiceResponse extends BaseResponse {

	UserPracticeServiceResponseData data;
	
	public UserPracticeServiceResponseData getData() {
		return data;
	}
	
}
