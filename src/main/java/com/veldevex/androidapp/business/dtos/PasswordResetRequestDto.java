/*
 * Serializable bean carrying the three strings a password request may need: an email, the old
 * password and the new one. Which of them are filled depends on the request, and nothing here
 * checks them.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;

/**
 * Forgotten password and change password request.
 */
public class PasswordResetRequestDto implements Serializable {

	private String email;
	private String oldPassword;
	private String newPassword;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
