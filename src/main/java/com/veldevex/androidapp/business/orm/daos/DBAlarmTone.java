/*
 * Maps one row of the AlarmTones table through ORMLite. Each row has a generated localId beside a
 * nullable id, three sync flags, file and display names, a nullable duration and the id of a
 * sender. toString shows the display name, and compareTo orders tones by userId and then by name.
 */
package com.veldevex.androidapp.business.orm.daos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="AlarmTones")
public class DBAlarmTone implements Comparable<DBAlarmTone>{

	@DatabaseField(generatedId = true)
	public int localId;

	@DatabaseField
	public Integer id;
	
	@DatabaseField
	public Integer userId;
	
	@DatabaseField
	public boolean requiresUpload;

	@DatabaseField
	public boolean requiresDelete;

	@DatabaseField
	public boolean requiresDownload;

	@DatabaseField
	public String fileName;
	
	@DatabaseField
	public String alarmToneName;
	
	@DatabaseField
	public Float duration;
	
	@DatabaseField
	public Integer senderId;
	
	/**
	 * ORMLite needs a no-argument constructor to build instances from query rows.
	 */
	public DBAlarmTone() { }
	
	public int getLocalId() {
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
	
	public Integer getSenderId()
	{
		return this.senderId;
	}
	
	public void setSenderId(Integer senderId)
	{
		this.senderId = senderId;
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

	public boolean isRequiresDownload() {
		return requiresDownload;
	}

	public void setRequiresDownload(boolean requiresDownload) {
		this.requiresDownload = requiresDownload;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	public String getAlarmToneName() {
		return alarmToneName;
	}
	
	public void setAlarmToneName(String alarmToneName) {
		this.alarmToneName = alarmToneName;
	}
	
	public Float getDuration(){
		return this.duration;
	}
	
	public void setDuration(Float duration) {
		this.duration = duration;
	}
	
	/**
	 * Returns the display name as is, which can be null when it was never set.
	 */
	@Override
	public String toString() {
		return this.alarmToneName;
	}
	
	/**
	 * For example, userId 3 against 5 is negative. With equal userIds, "beep" against "Alarm" is
	 * positive because case is ignored. A null userId or a null name on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(DBAlarmTone other) {
		if (this == other)
			return 0;
		
		// Sort per default by userId ASC, then name ASC
		int compareValue = this.getUserId().compareTo(other.getUserId());
		if (compareValue == 0) {
			compareValue = this.getAlarmToneName().compareToIgnoreCase(other.getAlarmToneName());
		}
		return compareValue;
	}
	
}
