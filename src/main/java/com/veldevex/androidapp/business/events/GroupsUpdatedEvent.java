/*
 * Event holding two Integer values, newGroups and updatedGroups, set once in the constructor. The
 * fields are final, so they never change afterwards, although either may be null.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

@SuppressWarnings("UnusedDeclaration")
public class GroupsUpdatedEvent
		extends Event
{
	private final Integer newGroups;

	private final Integer updatedGroups;

	public GroupsUpdatedEvent(
			Integer newGroups,
			Integer updatedGroups)
	{
		this.newGroups = newGroups;
		this.updatedGroups = updatedGroups;
	}

	public Integer getNewGroups()
	{
		return newGroups;
	}

	public Integer getUpdatedGroups()
	{
		return updatedGroups;
	}
}
