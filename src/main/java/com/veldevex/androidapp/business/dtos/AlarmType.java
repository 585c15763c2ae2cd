/*
 * Two alarm kinds a value can be marked with: SYSTEM or USER_UPLOAD.
 */
package com.veldevex.androidapp.business.dtos;

public enum AlarmType {
	SYSTEM, USER_UPLOAD
}
