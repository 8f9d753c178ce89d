/*
 * Gson maps one specialisation from API JSON onto this model: its name, a specialist-type flag, a
 * picture URL and its list of form data. It plugs into the shared base model by offering the
 * specialisation name as its display name.
 */
package com.cyletix.vula.model.specialisations;

import com.cyletix.vula.model.BaseVulaModel;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Specialisation extends BaseVulaModel {

	@SerializedName("specialisation_name")
	private String specialisationName;
	
	@SerializedName("is_specialist_type")
	private boolean isSpecialisation;
	
	@SerializedName("picture_url")
	private String pictureUrl;
	
	@SerializedName("forms")
	private List<FormData> forms;

	public final static long OPHTHALMOLOGY_ID = 1;
	public final static long BURNS_ID = 3;
	
	@Override
	public String getDisplayName() {
		// The display name is the raw specialisation name. It stays null until Gson or
		// setSpecialisationName fills it.
		return getSpecialisationName();
	}

	/**
	 * @return the forms
	 */
	public List<FormData> getForms() {
		return forms;
	}

	/**
	 * @return the pictureUrl
	 */
	public String getPictureUrl() {
		return pictureUrl;
	}

	/**
	 * @return the specialisationName
	 */
	public String getSpecialisationName() {
		return specialisationName;
	}

	/**
	 * @param forms the forms to set
	 */
	public void setForms(List<FormData> forms) {
		this.forms = forms;
	}

	/**
	 * @param specialisationName the specialisationName to set
	 */
	public void setSpecialisationName(String specialisationName) {
		this.specialisationName = specialisationName;
	}
}
