/*
 * Request body that Gson serialises as a single replacement_id field, fixed once through the
 * constructor.
 */
package com.cyletix.vula.model.user;

import com.google.gson.annotations.SerializedName;

public class SetStatus {

	@SerializedName("replacement_id")
	private long replacementId;
	
	/**
	 * Constructor
	 * @param replacementId the replacement Id
	 */
	public SetStatus(long replacementId){
		this.replacementId = replacementId;
	}
}
