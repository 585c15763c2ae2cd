/*
 * Event subclass with no fields; it carries nothing but its type.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class AlarmsUpdatedEvent
		extends Event
{
	@SuppressWarnings("UnusedDeclaration")
	public AlarmsUpdatedEvent()
	{
	}
}
