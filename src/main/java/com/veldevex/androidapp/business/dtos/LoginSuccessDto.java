/*
 * Serializable bean the server returns when a login succeeds. It holds the party and employer ids,
 * two tokens, the user's names, the server name, the app version and the list of permissions.
 * Values pass unchanged through plain getters and setters, and any field may be null.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of a successful login.
 */
public class LoginSuccessDto implements Serializable {

	private Integer partyId;
	private Integer employerId;
	/**
	 * The issued password token. Per LoginDto, it can later be sent back in LoginDto.passwordToken
	 * with hashedPassword set to true, in place of the typed password.
	 */
	private String passwordToken;
	private String username;
	private String serverName;
	private String appVersion;
	private String firstName;
	private String lastName;
	private String authorizationToken;
	/**
	 * The setter keeps the caller's list itself, not a copy. Later changes to that list are
	 * therefore seen through getPermissions.
	 */
	private List<String> permissions;

	public Integer getPartyId() {
		return partyId;
	}

	public void setPartyId(Integer partyId) {
		this.partyId = partyId;
	}

	public Integer getEmployerId() {
		return employerId;
	}

	public void setEmployerId(Integer employerId) {
		this.employerId = employerId;
	}

	public String getPasswordToken() {
		return passwordToken;
	}

	public void setPasswordToken(String passwordToken) {
		this.passwordToken = passwordToken;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}
}
