package com.cyletix.vula.model.user;

import com.cyletix.vula.main.VulaUtils;
import com.cyletix.vula.model.BaseVulaModel;
import com.google.gson.annotations.SerializedName;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gson builds it through the public no-arg constructor and the annotated field. The private
 * constructor fills the same values from an org.json object.
 */
public class UserType extends BaseVulaModel{
	
	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String IS_SPECIALIST_TYPE = "is_specialist_type";
	
	@SerializedName("is_specialist_type")
	private boolean isSpecialistType;
	
	/**
	 * Constructor
	 * @param jsonObject UserType JSON Object
	 */
	private UserType(JSONObject jsonObject){
		parseJsonObject(jsonObject);
	}
	
	/**
	 * Parse the JSON Object
	 * @param jsonObject UserType JSON Object
	 */
	private void parseJsonObject(JSONObject jsonObject) {
    	// Each key has its own try, so an unreadable value skips only that key. Keys other than
    	// id, name and is_specialist_type are ignored.
    	Iterator<?> iterator = jsonObject.keys();
		while(iterator.hasNext()){
		    try {
		    	String key = iterator.next().toString();
		    	if (ID.equals(key)) {
		        	id = jsonObject.getInt(key);
		        }
		        else if (NAME.equals(key)) {
		        	name = VulaUtils.getJSONString(jsonObject, key);
		        }
		        else if (IS_SPECIALIST_TYPE.equals(key)){
		        	isSpecialistType = jsonObject.getBoolean(key);
		        }
				
			} catch (JSONException e) {
				// values that can't be read are skipped
			}
		}
    }
	
	/**
	 * 
	 * @return true if the user type is a specialist
	 */
	public boolean isSpecialistType(){
		return this.isSpecialistType;
	}
	
	public UserType(){
	}
	
}
