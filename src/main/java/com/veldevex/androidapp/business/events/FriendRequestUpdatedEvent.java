/*
 * Event carrying a single Boolean success flag, stored as given; it may be null.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class FriendRequestUpdatedEvent
		extends Event
{
	private Boolean success;

	public FriendRequestUpdatedEvent(Boolean success)
	{
		this.success = success;
	}

	public Boolean getSuccess()
	{
		return success;
	}
}
