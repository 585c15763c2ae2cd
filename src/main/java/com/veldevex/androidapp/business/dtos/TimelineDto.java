/*
 * Serializable bean for one timeline entry received from the server. DBTimeline's constructor
 * copies each field into a local row and turns the event type into its string form.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;

/**
 * One timeline entry: what happened, when, and the friend it concerns.
 */
public class TimelineDto implements Serializable {

	private Integer id;
	/**
	 * A Long that is copied as-is into DBTimeline.date. It may be null.
	 */
	private Long date;
	private TimelineEventType timelineEventType;
	private Integer friendId;
	private String friendName;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Long getDate() {
		return date;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public TimelineEventType getTimelineEventType() {
		return timelineEventType;
	}

	public void setTimelineEventType(TimelineEventType timelineEventType) {
		this.timelineEventType = timelineEventType;
	}

	public Integer getFriendId() {
		return friendId;
	}

	public void setFriendId(Integer friendId) {
		this.friendId = friendId;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}
}
