/*
 * Event pairing a ContactDto with a friend id. Both are set once by the constructor and exposed
 * through getters, with no null check.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.framework.activities.Event;

public class MatchedContactUpdatedEvent
		extends Event
{
	private ContactDto contactDto;

	private Integer friendId;

	public MatchedContactUpdatedEvent(ContactDto contactDto, Integer friendId)
	{
		this.contactDto = contactDto;
		this.friendId = friendId;
	}

	public ContactDto getContactDto()
	{
		return contactDto;
	}

	public Integer getFriendId()
	{
		return friendId;
	}
}
