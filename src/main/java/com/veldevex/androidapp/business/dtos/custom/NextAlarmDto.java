/*
 * Plain mutable holder: six private fields, each exposed through a getter and a setter, with no
 * checks and no derived values. The Integer, String, enum and DBAlarm fields stay null until their
 * setters are called.
 */
package com.veldevex.androidapp.business.dtos.custom;

import com.veldevex.androidapp.business.orm.daos.DBAlarm;

@SuppressWarnings({"unused", "WeakerAccess"})
public class NextAlarmDto
{
	private Integer weekMinute;

	// Primitive boolean, so it reads false until setLooped is called, unlike the boxed fields,
	// which start as null.
	private boolean looped;

	private String alarmDescription;

	private Integer minutesToNextAlarm;

	private DaysOfWeek alarmDay;

	private DBAlarm dbAlarm;

	public Integer getWeekMinute()
	{
		return weekMinute;
	}

	public void setWeekMinute(Integer weekMinute)
	{
		this.weekMinute = weekMinute;
	}

	public DBAlarm getDbAlarm()
	{
		return dbAlarm;
	}

	public void setDbAlarm(DBAlarm dbAlarm)
	{
		this.dbAlarm = dbAlarm;
	}

	public String getAlarmDescription()
	{
		return alarmDescription;
	}

	public void setAlarmDescription(String alarmDescription)
	{
		this.alarmDescription = alarmDescription;
	}

	public Integer getMinutesToNextAlarm()
	{
		return minutesToNextAlarm;
	}

	public void setMinutesToNextAlarm(Integer minutesToNextAlarm)
	{
		this.minutesToNextAlarm = minutesToNextAlarm;
	}

	public DaysOfWeek getAlarmDay()
	{
		return alarmDay;
	}

	public void setAlarmDay(DaysOfWeek alarmDay)
	{
		this.alarmDay = alarmDay;
	}

	public boolean isLooped()
	{
		return looped;
	}

	public void setLooped(boolean looped)
	{
		this.looped = looped;
	}
}
