/*
 * Maps one row of the Alarms table through ORMLite. Each row has a locally generated localId next
 * to a separate, nullable id. The weekday schedule is stored as seven boolean columns, and getDays
 * and setDays convert it to and from a Set of DaysOfWeek. The boxed Boolean setters turn null into
 * a fixed default instead of failing on unboxing. compareTo orders alarms by time of day only.
 */
package com.veldevex.androidapp.business.orm.daos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@DatabaseTable(tableName = "Alarms")
public class DBAlarm implements Comparable<DBAlarm> {

	/**
	 * SQLite assigns this value when the row is created. It is a primitive int, so an unsaved
	 * instance reads 0 until the DAO fills it in.
	 */
	@DatabaseField(generatedId = true)
	public int localId;

	@DatabaseField
	public Integer id;

	@DatabaseField
	public Integer userId;

	@DatabaseField
	public Integer targetUserId;

	@DatabaseField
	public Integer senderUserId;

	@DatabaseField
	public boolean requiresUpload;

	@DatabaseField
	public boolean requiresDelete;

	@DatabaseField
	public Date singleFireDate;

	@DatabaseField
	public boolean repeatWeekly;

	@DatabaseField
	public Integer hour;

	@DatabaseField
	public Integer minute;

	@DatabaseField
	public boolean monday;

	@DatabaseField
	public boolean tuesday;

	@DatabaseField
	public boolean wednesday;

	@DatabaseField
	public boolean thursday;

	@DatabaseField
	public boolean friday;

	@DatabaseField
	public boolean saturday;

	@DatabaseField
	public boolean sunday;

	@DatabaseField
	public Integer ringtoneId;

	@DatabaseField
	public String alarmName;

	@DatabaseField
	public boolean active;

	@DatabaseField
	public boolean myAlarm;

	@DatabaseField
	public boolean snooze;

	@DatabaseField
	public boolean playMyAlarm;
	
	@DatabaseField
	public Integer groupId;

	/**
	 * Nullable, and stored in the INTEGER column added by the version-19 upgrade step.
	 */
	@DatabaseField
	public Long scheduledDateTime;
	
	@DatabaseField
	public Long playedDateTime;
	
	@DatabaseField
	public String inAppPurchaseRef;
	
	/**
	 * New instances start false. Rows written before the version-21 upgrade get these columns
	 * added with no default value.
	 */
	@DatabaseField
	public boolean playImmediately = false;
	
	@DatabaseField
	public boolean played = false;
	
	/**
	 * Boxes the primitive, so the result is never null.
	 */
	public Integer getLocalId() {
		return localId;
	}

	public void setLocalId(int localId) {
		this.localId = localId;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}
	
	public Integer getTargetUserId()
	{
		return this.targetUserId;
	}
	
	public void setTargetUserId(Integer targetUserId)
	{
		this.targetUserId = targetUserId;
	}
	
	public Integer getSenderUserId()
	{
		return this.senderUserId;
	}
	
	public void setSenderUserId(Integer senderUserId)
	{
		this.senderUserId = senderUserId;
	}

	public boolean isRequiresUpload() {
		return requiresUpload;
	}

	public void setRequiresUpload(boolean requiresUpload) {
		this.requiresUpload = requiresUpload;
	}

	public boolean isRequiresDelete() {
		return requiresDelete;
	}

	public void setRequiresDelete(boolean requiresDelete) {
		this.requiresDelete = requiresDelete;
	}

	public Date getSingleFireDate() {
		return this.singleFireDate;
	}

	public void setSingleFireDate(Date singleFireDate) {
		this.singleFireDate = singleFireDate;
	}

	public boolean isRepeatWeekly() {
		return this.repeatWeekly;
	}

	public void setRepeatWeekly(boolean repeatWeekly) {
		this.repeatWeekly = repeatWeekly;
	}

	public Integer getHour() {
		return this.hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	public Integer getMinute() {
		return this.minute;
	}

	public void setMinute(Integer minute) {
		this.minute = minute;
	}

	/**
	 * Boxes the primitive flag, so the result is never null even though the type is Boolean. The
	 * other weekday getters behave the same way.
	 */
	public Boolean getMonday() {
		return this.monday;
	}

	/**
	 * A null argument stores false, so setMonday(null) leaves Monday unselected instead of
	 * throwing on unboxing. The other weekday setters use the same rule.
	 */
	public void setMonday(Boolean monday) {
		this.monday = monday == null ? false : monday;
	}

	public Boolean getTuesday() {
		return this.tuesday;
	}

	public void setTuesday(Boolean tuesday) {
		this.tuesday = tuesday == null ? false : tuesday;
	}

	public Boolean getWednesday() {
		return this.wednesday;
	}

	public void setWednesday(Boolean wednesday) {
		this.wednesday = wednesday == null ? false : wednesday;
	}

	public Boolean getThursday() {
		return this.thursday;
	}

	public void setThursday(Boolean thursday) {
		this.thursday = thursday == null ? false : thursday;
	}

	public Boolean getFriday() {
		return this.friday;
	}

	public void setFriday(Boolean friday) {
		this.friday = friday == null ? false : friday;
	}

	public Boolean getSaturday() {
		return this.saturday;
	}

	public void setSaturday(Boolean saturday) {
		this.saturday = saturday == null ? false : saturday;
	}

	public Boolean getSunday() {
		return this.sunday;
	}

	public void setSunday(Boolean sunday) {
		this.sunday = sunday == null ? false : sunday;
	}

	/**
	 * Builds a new HashSet on every call, so changing the returned set does not touch the flags.
	 * For example, monday and friday true gives {Monday, Friday}, and all flags false gives an
	 * empty set.
	 */
	public Set<DaysOfWeek> getDays() {
		Set<DaysOfWeek> days = new HashSet<DaysOfWeek>();

		if (monday)
			days.add(DaysOfWeek.Monday);
		if (tuesday)
			days.add(DaysOfWeek.Tuesday);
		if (wednesday)
			days.add(DaysOfWeek.Wednesday);
		if (thursday)
			days.add(DaysOfWeek.Thursday);
		if (friday)
			days.add(DaysOfWeek.Friday);
		if (saturday)
			days.add(DaysOfWeek.Saturday);
		if (sunday)
			days.add(DaysOfWeek.Sunday);

		return days;
	}

	/**
	 * Overwrites all seven flags: any day missing from the set becomes false, so an empty set
	 * clears the schedule. A null set throws NullPointerException.
	 */
	public void setDays(Set<DaysOfWeek> days) {
		this.monday = days.contains(DaysOfWeek.Monday);
		this.tuesday = days.contains(DaysOfWeek.Tuesday);
		this.wednesday = days.contains(DaysOfWeek.Wednesday);
		this.thursday = days.contains(DaysOfWeek.Thursday);
		this.friday = days.contains(DaysOfWeek.Friday);
		this.saturday = days.contains(DaysOfWeek.Saturday);
		this.sunday = days.contains(DaysOfWeek.Sunday);
	}

	public Integer getRingtoneId() {
		return ringtoneId;
	}

	public void setRingtoneId(Integer ringtoneId) {
		this.ringtoneId = ringtoneId;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	/**
	 * Boxes the primitive, so the result is never null.
	 */
	public Boolean isActive() {
		return active;
	}

	/**
	 * Unlike the weekday setters, null maps to true here, so setActive(null) leaves the alarm
	 * active.
	 */
	public void setActive(Boolean active) {
		this.active = active == null ? true : active;
	}

	public boolean isMyAlarm() {
		return myAlarm;
	}

	public void setMyAlarm(boolean myAlarm) {
		this.myAlarm = myAlarm;
	}
	
	public boolean isSnooze()
	{
		return snooze;
	}
	
	public void setSnooze(boolean snooze)
	{
		this.snooze = snooze;
	}
	
	public boolean isPlayMyAlarm()
	{
		return playMyAlarm;
	}
	
	public void setPlayMyAlarm(boolean playMyAlarm)
	{
		this.playMyAlarm = playMyAlarm;
	}
	
	public Integer getGroupId()
	{
		return groupId;
	}
	
	public void setGroupId(Integer groupId)
	{
		this.groupId = groupId;
	}

	public Long getScheduledDateTime() {
		return scheduledDateTime;
	}

	public void setScheduledDateTime(Long scheduledDateTime) {
		this.scheduledDateTime = scheduledDateTime;
	}

	public Long getPlayedDateTime() {
		return playedDateTime;
	}

	public void setPlayedDateTime(Long playedDateTime) {
		this.playedDateTime = playedDateTime;
	}

	public String getInAppPurchaseRef() {
		return inAppPurchaseRef;
	}

	public void setInAppPurchaseRef(String inAppPurchaseRef) {
		this.inAppPurchaseRef = inAppPurchaseRef;
	}
	
	public boolean isPlayImmediately() {
		return this.playImmediately;
	}

	public void setPlayImmediately(boolean playImmediately) {
		this.playImmediately = playImmediately;
	}	
	
	public boolean isPlayed() {
		return this.played;
	}

	public void setPlayed(boolean played) {
		this.played = played;
	}	
	
	/**
	 * Unboxes hour and minute, so a null in either field throws NullPointerException. Days and
	 * dates are ignored, so two alarms at 07:30 compare as 0. For example, 07:45 against 08:05 is
	 * negative from the hour alone, while 07:45 against 07:30 falls through to the minutes and is
	 * positive.
	 */
	@Override
	public int compareTo(DBAlarm other) {
		if (this == other)
			return 0;
		
		// Sort per default by hour, then minute
		int timeCompare = this.getHour().compareTo(other.getHour());
		if (timeCompare == 0) {
			timeCompare = this.getMinute().compareTo(other.getMinute());
			if (timeCompare == 0) {
				timeCompare = 0;
			}
		}
		return timeCompare;
	}
}
