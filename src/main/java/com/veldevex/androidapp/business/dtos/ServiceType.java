/*
 * Enumerates three service kinds: EMAIL, JVM and ADMIN, with ordinals 0 to 2.
 */
package com.veldevex.androidapp.business.dtos;

public enum ServiceType
{
	EMAIL,

	JVM,

	ADMIN
}
