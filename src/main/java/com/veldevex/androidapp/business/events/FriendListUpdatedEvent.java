/*
 * Event describing a friend-list change as four sets of friend ids: new, newly approved, updated
 * and deleted. The constructor stores the sets by reference and the getters return those same
 * references. A change made through one of them is therefore seen by everyone who holds the set.
 * No argument is checked, so any of the four may be null.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

import java.util.Set;

public class FriendListUpdatedEvent
		extends Event
{
	private Set<Integer> newFriendIds;

	private Set<Integer> newApprovedFriendIds;

	private Set<Integer> updatedFriendIds;

	private Set<Integer> deletedFriendIds;

	public FriendListUpdatedEvent(
			Set<Integer> newFriendIds,
			Set<Integer> newApprovedFriendIds,
			Set<Integer> updatedFriendIds,
			Set<Integer> deletedFriendIds)
	{
		this.newFriendIds = newFriendIds;
		this.newApprovedFriendIds = newApprovedFriendIds;
		this.updatedFriendIds = updatedFriendIds;
		this.deletedFriendIds = deletedFriendIds;
	}

	public Set<Integer> getNewFriendIds()
	{
		return newFriendIds;
	}

	public Set<Integer> getNewApprovedFriendIds()
	{
		return newApprovedFriendIds;
	}

	public Set<Integer> getUpdatedFriendIds()
	{
		return updatedFriendIds;
	}

	public Set<Integer> getDeletedFriendIds()
	{
		return deletedFriendIds;
	}
}
