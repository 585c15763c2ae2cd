/*
 * Event wrapping one AlarmEventDto that is passed in at construction and read through its getter.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.framework.activities.Event;

public class FriendAlarmUpdatedEvent
		extends Event
{
	/**
	 * Set once in the constructor and handed back as the same reference.
	 */
	private AlarmEventDto alarmEventDto;

	public FriendAlarmUpdatedEvent(AlarmEventDto alarmEventDto)
	{
		this.alarmEventDto = alarmEventDto;
	}

	public AlarmEventDto getAlarmEventDto()
	{
		return alarmEventDto;
	}
}
