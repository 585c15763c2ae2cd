/*
 * Serializable bean sent to log in. It carries the username and a secret together with the
 * device's platform, device id, OS version, push string and time zone. Nothing here checks or
 * fills in any field.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;

/**
 * Login request: a typed password, or the issued password token when hashedPassword is true.
 */
public class LoginDto implements Serializable {

	private String username;
	/**
	 * Holds either kind of secret under the same field name; hashedPassword tells which one it is.
	 */
	private String passwordToken;
	private MobilePlatform platform;
	/**
	 * A Boolean rather than a boolean, so besides true and false it can also be left null.
	 */
	private Boolean hashedPassword;
	private String deviceId;
	private String osVersion;
	private String pushString;
	/**
	 * The device's time zone as free text. This class does not check its format.
	 */
	private String timeZone;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPasswordToken() {
		return passwordToken;
	}

	public void setPasswordToken(String passwordToken) {
		this.passwordToken = passwordToken;
	}

	public MobilePlatform getPlatform() {
		return platform;
	}

	public void setPlatform(MobilePlatform platform) {
		this.platform = platform;
	}

	public Boolean getHashedPassword() {
		return hashedPassword;
	}

	public void setHashedPassword(Boolean hashedPassword) {
		this.hashedPassword = hashedPassword;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getPushString() {
		return pushString;
	}

	public void setPushString(String pushString) {
		this.pushString = pushString;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
}
