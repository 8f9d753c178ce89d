package com.cyletix.vula.model.user;

import com.cyletix.vula.model.BaseResponse;

/**
 * Class to represent the User Details Response
 */
public class UserDetailsResponse extends BaseResponse {

	/**
	 * Read from the "data" key by field name; null if the reply lacks it.
	 */
	private User data;
	
	/**
	 * Constructor
	 */
	public UserDetailsResponse(){
		
	}
	
	/**
	 * 
	 * @return the user
	 */
	public User getData(){
		return this.data;
	}
}
