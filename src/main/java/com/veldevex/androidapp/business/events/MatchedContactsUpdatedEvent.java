/*
 * Event subclass with no fields or constructors of its own.
 */
package com.veldevex.androidapp.business.events;

import com.veldevex.androidapp.framework.activities.Event;

public class MatchedContactsUpdatedEvent
		extends Event
{
}
