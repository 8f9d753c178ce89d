/*
 * Request body that registers a device's push token. Gson serialises it with the device id, the
 * token and a platform name.
 */
package com.cyletix.vula.model.user;

import com.google.gson.annotations.SerializedName;

public class SetToken {

	@SerializedName("device_platform")
	private String devicePlatform = "Android";
	
	@SerializedName("device_id")
	private String deviceId;
	
	@SerializedName("device_token")
	private String deviceToken;
	
	/**
	 * Constructor
	 * @param deviceId Unique Device ID
	 * @param deviceToken Device token
	 */
	public SetToken(String deviceId, String deviceToken){
		this.deviceId 		= deviceId;
		this.deviceToken	= deviceToken;
		// No setter touches the platform, so every instance sends "Android" whatever values reach
		// the constructor.
		this.devicePlatform = "Android";
	}
	
}
