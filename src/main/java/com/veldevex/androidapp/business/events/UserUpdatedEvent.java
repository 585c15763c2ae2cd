/*
 * Event subclass with no payload and only an empty public constructor.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class UserUpdatedEvent
		extends Event
{
	@SuppressWarnings("UnusedDeclaration")
	public UserUpdatedEvent()
	{
	}
}
