/*
 * Event carrying one alarm tone id; the no-argument constructor leaves that id null.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class AlarmToneReadyEvent
		extends Event
{
	private Integer alarmToneId;

	public AlarmToneReadyEvent()
	{
	}

	public AlarmToneReadyEvent(Integer alarmToneId)
	{
		this.alarmToneId = alarmToneId;
	}

	public Integer getAlarmToneId()
	{
		return alarmToneId;
	}
}
