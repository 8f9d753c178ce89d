package com.cyletix.vula.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Request body serialised as {"user_type_id": n}; the Java field's spelling differs from the key.
 */
public class UserTypeUpdatePayload {
	
	@SerializedName("user_type_id")
	private long usertypeId;

	/**
	 * @return the usertypeId
	 */
	public long getUsertypeId() {
		return usertypeId;
	}

	/**
	 * @param usertypeId the usertypeId to set
	 */
	public void setUsertypeId(long usertypeId) {
		this.usertypeId = usertypeId;
	}
}
