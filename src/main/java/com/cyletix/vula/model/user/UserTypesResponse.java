/*
 * Response envelope carrying the list of user types, which Gson matches to the data key by field
 * name.
 */
package com.cyletix.vula.model.user;

import com.cyletix.vula.model.BaseResponse;

import java.util.List;

public class UserTypesResponse extends BaseResponse {
	
	private List<UserType> data;

	/**
	 * @return the data
	 */
	public List<UserType> getData() {
		return data;
	}

}
