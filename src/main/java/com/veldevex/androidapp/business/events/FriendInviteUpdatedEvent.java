/*
 * Event carrying a single Boolean success flag; because it is boxed, it may be null.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class FriendInviteUpdatedEvent
		extends Event
{
	private Boolean success;

	public FriendInviteUpdatedEvent(Boolean success)
	{
		this.success = success;
	}

	public Boolean getSuccess()
	{
		return success;
	}
}
