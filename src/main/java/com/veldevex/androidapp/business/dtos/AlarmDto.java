/*
 * Serializable bean carrying one alarm tone's server id, name, owning party id, AlarmType and
 * length between the server and the app. Every field is a boxed type, so any of them may be null
 * when it is left unset.
 */
package com.veldevex.androidapp.business.dtos;

import java.io.Serializable;

/**
 * An alarm tone stored on the server.
 */
public class AlarmDto implements Serializable {

	private Integer id;
	private String name;
	private Integer ownerId;
	private AlarmType alarmType;
	/**
	 * Length in seconds as a Float, so fractions of a second are kept. Null when no length was
	 * set.
	 */
	private Float durationInSeconds;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Integer ownerId) {
		this.ownerId = ownerId;
	}

	public AlarmType getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(AlarmType alarmType) {
		this.alarmType = alarmType;
	}

	public Float getDurationInSeconds() {
		return durationInSeconds;
	}

	public void setDurationInSeconds(Float durationInSeconds) {
		this.durationInSeconds = durationInSeconds;
	}
}
