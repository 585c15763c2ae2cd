/*
 * Event carrying one alarm tone id, fixed at construction and read through its getter.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class AlarmToneSavedEvent
		extends Event
{
	private Integer alarmToneId;

	public AlarmToneSavedEvent(Integer alarmToneId)
	{
		this.alarmToneId = alarmToneId;
	}

	public Integer getAlarmToneId()
	{
		return alarmToneId;
	}
}
