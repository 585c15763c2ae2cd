/*
 * Serializable bean for a status reply that carries a status, a message for the user and a
 * separate message for developers.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;

/**
 * Plain status reply; status holds the HTTP-like code as a string, such as "200".
 */
public class RestResponseDto implements Serializable {

	/**
	 * The status is a String, so compare it with equals against text such as "200", not as a
	 * number.
	 */
	private String status;
	private String message;
	private String developerMessage;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDeveloperMessage() {
		return developerMessage;
	}

	public void setDeveloperMessage(String developerMessage) {
		this.developerMessage = developerMessage;
	}
}
