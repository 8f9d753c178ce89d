/*
 * Gson envelope for a list of specialisations. The shared response fields come from the base
 * class, and the list comes from the "data" key.
 */
package com.cyletix.vula.model.specialisations;

import com.cyletix.vula.model.BaseResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpecialisationsResponse extends BaseResponse {

	@SerializedName("data")
	private List<Specialisation> data;

	/**
	 * @return the data
	 */
	public List<Specialisation> getData() {
		return data;
	}
}
