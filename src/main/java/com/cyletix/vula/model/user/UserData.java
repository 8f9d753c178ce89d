package com.cyletix.vula.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * UserData Model
 */
public class UserData {
	
	@SerializedName("session_id")
	private String sessionId;
	
	/**
	 * This is an int, unlike the long User.id, so ids above Integer.MAX_VALUE cannot be held here.
	 */
	@SerializedName("user_id")
	private int userId;
	
	@SerializedName("user")
	private User user;
	
	/**
	 * 
	 * @return the user session id
	 */
	public String getSessionId(){
		return this.sessionId;
	}
	
	/**
	 * 
	 * @return the user
	 */
	public User getUser(){
		return this.user;
	}
	
	/**
	 * 
	 * @return the id of the user
	 */
	public int getUserId(){
		return this.userId;
	}
}
