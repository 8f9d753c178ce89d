package com.cyletix.vula.model.user;

import com.google.gson.annotations.SerializedName;

/**
 * Request body describing this device and app version, each field under its snake_case key. There
 * are setters only, so fields never set stay null, and Gson leaves null fields out unless its
 * instance enables serializeNulls.
 */
public class UpdateUserStatus {

	@SerializedName("app_version")
	private String appVersion;
	
	@SerializedName("device_country_code")
	private String deviceCountryCode;
	
	@SerializedName("device_id")
	private String deviceId;
	
	@SerializedName("device_manufacturer")
	private String deviceManufacturer;
	
	@SerializedName("device_model")
	private String deviceModel;
	
	@SerializedName("device_os_version")
	private String deviceOsVersion;
	
	/**
	 * Unlike SetToken, no default platform is filled in; this stays null until setDevicePlatform
	 * is called.
	 */
	@SerializedName("device_platform")
	private String devicePlatform;
	
	@SerializedName("device_timezone")
	private String deviceTimezone;
	
	@SerializedName("device_token")
	private String deviceToken;

	/**
	 * @param appVersion the appVersion to set
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * @param deviceCountryCode the deviceCountryCode to set
	 */
	public void setDeviceCountryCode(String deviceCountryCode) {
		this.deviceCountryCode = deviceCountryCode;
	}

	/**
	 * @param deviceId the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @param deviceManufacturer the deviceManufacturer to set
	 */
	public void setDeviceManufacturer(String deviceManufacturer) {
		this.deviceManufacturer = deviceManufacturer;
	}

	/**
	 * @param deviceModel the deviceModel to set
	 */
	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	/**
	 * @param deviceOsVersion the deviceOsVersion to set
	 */
	public void setDeviceOsVersion(String deviceOsVersion) {
		this.deviceOsVersion = deviceOsVersion;
	}

	/**
	 * @param devicePlatform the devicePlatform to set
	 */
	public void setDevicePlatform(String devicePlatform) {
		this.devicePlatform = devicePlatform;
	}

	/**
	 * @param deviceTimezone the deviceTimezone to set
	 */
	public void setDeviceTimezone(String deviceTimezone) {
		this.deviceTimezone = deviceTimezone;
	}

	/**
	 * @param deviceToken the deviceToken to set
	 */
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
}
