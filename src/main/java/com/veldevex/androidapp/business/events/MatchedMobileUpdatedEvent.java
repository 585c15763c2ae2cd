/*
 * Event pairing a mobile string with a friend id. The constructor takes mobile first and friendId
 * second, the reverse of the field order.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class MatchedMobileUpdatedEvent
		extends Event
{
	private Integer friendId;

	private String mobile;

	public MatchedMobileUpdatedEvent(String mobile, Integer friendId)
	{
		this.mobile = mobile;
		this.friendId = friendId;
	}

	public String getMobile()
	{
		return mobile;
	}

	public Integer getFriendId()
	{
		return friendId;
	}
}
