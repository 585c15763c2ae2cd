/*
 * Lists three timeline event kinds: ALARM_IN, ALARM_OUT and FRIENDSHIP.
 */
package com.veldevex.androidapp.business.dtos;

public enum TimelineEventType
{
	ALARM_IN,
	ALARM_OUT,
	FRIENDSHIP
}
