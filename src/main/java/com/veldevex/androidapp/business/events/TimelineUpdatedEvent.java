/*
 * Event carrying one Integer, newTimelineEvents, set in the constructor and read through its
 * getter; it may be null.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class TimelineUpdatedEvent
		extends Event
{
	private Integer newTimelineEvents;

	public TimelineUpdatedEvent(Integer newTimelineEvents)
	{
		this.newTimelineEvents = newTimelineEvents;
	}

	public Integer getNewTimelineEvents()
	{
		return newTimelineEvents;
	}
}
