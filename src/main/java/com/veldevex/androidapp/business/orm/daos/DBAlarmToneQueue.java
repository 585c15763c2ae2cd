/*
 * Maps AlarmToneQueue rows, each pairing an alarm tone id with an alarm id; the class declares no
 * id field.
 */
package com.veldevex.androidapp.business.orm.daos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="AlarmToneQueue")
public class DBAlarmToneQueue {

	@DatabaseField
	public Integer alarmToneId;

	@DatabaseField
	public Integer alarmId;

	public DBAlarmToneQueue() {
	}
}
