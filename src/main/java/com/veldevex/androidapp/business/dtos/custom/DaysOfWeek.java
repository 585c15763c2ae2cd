/*
 * Week days starting with Sunday, so Sunday has ordinal 0 and Saturday 6.
 */
package com.veldevex.androidapp.business.dtos.custom;

@SuppressWarnings("SpellCheckingInspection")
public enum DaysOfWeek
{
	Sunday,
	Monday,
	Tuesday,
	Wednesday,
	Thursday,
	Friday,
	Saturday
}
