/*
 * Serializable bean naming one tone placed on an alarm event: the tone's alarm id and name, and
 * the id of the party who sent it.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;

/**
 * A friend's tone queued on an alarm event (AlarmEventDto.triggas).
 */
public class VeldevexDto implements Serializable {

	private Integer alarmId;
	/**
	 * EventDtoListAdapter compares this with the session user id to tell whether that user already
	 * queued a tone on an event.
	 */
	private Integer senderId;
	private String alarmName;

	public Integer getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(Integer alarmId) {
		this.alarmId = alarmId;
	}

	public Integer getSenderId() {
		return senderId;
	}

	public void setSenderId(Integer senderId) {
		this.senderId = senderId;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}
}
