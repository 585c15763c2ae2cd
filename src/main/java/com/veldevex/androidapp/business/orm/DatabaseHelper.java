/*
 * Opens the SQLite file Veldevex.db through ORMLite. On a first install it creates all seven
 * entity tables. On older installs it brings the schema up to version 21 by creating missing
 * tables and adding columns. It also hands out two DAOs per entity: a checked Dao that throws
 * SQLException, and a RuntimeExceptionDao that rethrows failures unchecked. Each DAO is built on
 * first request and kept in a field until close() clears them all.
 */
package com.veldevex.androidapp.business.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.daos.DBAlarmToneQueue;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.business.orm.daos.DBGroup;
import com.veldevex.androidapp.business.orm.daos.DBGroupMember;
import com.veldevex.androidapp.business.orm.daos.DBTimeline;

import de.akquinet.android.androlog.Log;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "Veldevex.db";
	/**
	 * Android stores this number in the database file. Raising it makes the helper call onUpgrade
	 * with the stored number, so each raise needs a matching branch there; the highest branch now
	 * covers versions below 21.
	 */
	private static final int DATABASE_VERSION = 21;

	/**
	 * Each of the seven entities has a pair of cached DAOs. All fourteen fields start null, are
	 * filled lazily by the getters below and are reset to null by close().
	 */
	private Dao<DBAlarm, Integer> alarmsDao = null;
	private RuntimeExceptionDao<DBAlarm, Integer> alarmsRuntimeDao = null;

	private Dao<DBAlarmTone, Integer> alarmTonesDao = null;
	private RuntimeExceptionDao<DBAlarmTone, Integer> alarmTonesRuntimeDao = null;

	private Dao<DBAlarmToneQueue, Integer> alarmToneQueueDao = null;
	private RuntimeExceptionDao<DBAlarmToneQueue, Integer> alarmToneQueueRuntimeDao = null;

	private Dao<DBFriend, Integer> friendDao = null;
	private RuntimeExceptionDao<DBFriend, Integer> friendRuntimeDao = null;

	private Dao<DBTimeline, Integer> timelineDao = null;
	private RuntimeExceptionDao<DBTimeline, Integer> timelineRuntimeDao = null;

	private Dao<DBGroup, Integer> groupDao = null;
	private RuntimeExceptionDao<DBGroup, Integer> groupRuntimeDao = null;

	private Dao<DBGroupMember, Integer> groupMemberDao = null;
	private RuntimeExceptionDao<DBGroupMember, Integer> groupMemberRuntimeDao = null;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the file has no schema yet, so every table is created straight from the
	 * current entity mappings and onUpgrade never runs for this install. An SQLException is logged
	 * and rethrown unchecked, which aborts opening the database.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, DBAlarm.class);
			TableUtils.createTable(connectionSource, DBAlarmTone.class);
			TableUtils.createTable(connectionSource, DBAlarmToneQueue.class);
			TableUtils.createTable(connectionSource, DBFriend.class);
			TableUtils.createTable(connectionSource, DBTimeline.class);
			TableUtils.createTable(connectionSource, DBGroup.class);
			TableUtils.createTable(connectionSource, DBGroupMember.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Applies, in ascending order, every step whose condition covers oldVersion, so one call can
	 * jump several versions. For example, oldVersion 17 runs the Groups columns, the three
	 * version-19 Alarms columns, the Friends numberOfAlarms column and the two version-21 Alarms
	 * columns, and it skips every earlier step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Builds and caches the queue runtime DAO; its return value is not used here.
			getAlarmToneQueueDataDao();
			RuntimeExceptionDao<DBAlarm, Integer> alarmsDataDao = getAlarmsDataDao();
			RuntimeExceptionDao<DBAlarmTone, Integer> alarmTonesDataDao = getAlarmTonesDataDao();
			RuntimeExceptionDao<DBFriend, Integer> friendsDataDao = getFriendDataDao();
			RuntimeExceptionDao<DBGroup, Integer> groupsDataDao = getGroupDataDao();

			// Before version 12 there was no Friends table. Creating it here from the current
			// DBFriend mapping is why the later Friends column steps are guarded with oldVersion
			// >= 12.
			if (oldVersion < 12) {
				TableUtils.createTable(connectionSource, DBFriend.class);
			}
			if (oldVersion >= 12 && oldVersion < 13) {
				friendsDataDao.executeRaw("ALTER TABLE 'Friends' ADD COLUMN friendshipApprovalDate LONG;");
			}
			if (oldVersion < 14) {
				TableUtils.createTable(connectionSource, DBTimeline.class);
			}

			if (oldVersion < 15) {
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN targetUserId INTEGER;");
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN senderUserId INTEGER;");
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN snooze INTEGER;");
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN playMyAlarm INTEGER;");
			}

			if (oldVersion < 16) {
				alarmTonesDataDao.executeRaw("ALTER TABLE 'AlarmTones' ADD COLUMN senderId INTEGER;");
			}

			// The group tables are created here from their current mappings, so the version-18
			// Groups columns are added only for installs already at version 17.
			if (oldVersion < 17) {
				TableUtils.createTable(connectionSource, DBGroup.class);
				TableUtils.createTable(connectionSource, DBGroupMember.class);
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN groupId INTEGER;");
			}

			if (oldVersion >= 17 && oldVersion < 18) {
				groupsDataDao.executeRaw("ALTER TABLE 'Groups' ADD COLUMN requiresUpload INTEGER;");
				groupsDataDao.executeRaw("ALTER TABLE 'Groups' ADD COLUMN requiresDelete INTEGER;");
			}

			if (oldVersion < 19) {
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN scheduledDateTime INTEGER;");
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN playedDateTime INTEGER;");
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN inAppPurchaseRef TEXT;");
			}

			if (oldVersion >= 12 && oldVersion < 20) {
				friendsDataDao.executeRaw("ALTER TABLE 'Friends' ADD COLUMN numberOfAlarms INTEGER;");
			}

			if (oldVersion < 21) {
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN playImmediately INTEGER;");
				alarmsDataDao.executeRaw("ALTER TABLE 'Alarms' ADD COLUMN played INTEGER;");
			}

		} catch (Exception e) {
			// Android runs onUpgrade inside a transaction, so rethrowing leaves the stored version
			// at oldVersion and the upgrade runs again on the next open.
			Log.e(DatabaseHelper.class.getName(), "Can't upgrade databases", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the checked DAO through ORMLite on the first call and returns the cached one
	 * afterwards. If creation fails, the SQLException propagates and the field stays null, so the
	 * next call tries again. The other checked getters follow the same pattern.
	 */
	public Dao<DBAlarm, Integer> getAlarmsDao() throws SQLException {
		if (alarmsDao == null) {
			alarmsDao = getDao(DBAlarm.class);
		}
		return alarmsDao;
	}

	public Dao<DBAlarmTone, Integer> getAlarmTonesDao() throws SQLException {
		if (alarmTonesDao == null) {
			alarmTonesDao = getDao(DBAlarmTone.class);
		}
		return alarmTonesDao;
	}

	public Dao<DBAlarmToneQueue, Integer> getAlarmToneQueueDao() throws SQLException {
		if (alarmToneQueueDao == null) {
			alarmToneQueueDao = getDao(DBAlarmToneQueue.class);
		}
		return alarmToneQueueDao;
	}

	public Dao<DBFriend, Integer> getFriendDao() throws SQLException {
		if (friendDao == null) {
			friendDao = getDao(DBFriend.class);
		}
		return friendDao;
	}

	public Dao<DBTimeline, Integer> getTimelineDao() throws SQLException {
		if (timelineDao == null) {
			timelineDao = getDao(DBTimeline.class);
		}
		return timelineDao;
	}

	public Dao<DBGroup, Integer> getGroupDao() throws SQLException {
		if (groupDao == null) {
			groupDao = getDao(DBGroup.class);
		}
		return groupDao;
	}

	public Dao<DBGroupMember, Integer> getGroupMemberDao() throws SQLException {
		if (groupMemberDao == null) {
			groupMemberDao = getDao(DBGroupMember.class);
		}
		return groupMemberDao;
	}

	/**
	 * Same lazy caching as the checked getters. The unchecked wrapper lets callers such as
	 * onUpgrade run SQL without declaring SQLException.
	 */
	public RuntimeExceptionDao<DBAlarm, Integer> getAlarmsDataDao() {
		if (alarmsRuntimeDao == null) {
			alarmsRuntimeDao = getRuntimeExceptionDao(DBAlarm.class);
		}
		return alarmsRuntimeDao;
	}

	public RuntimeExceptionDao<DBAlarmTone, Integer> getAlarmTonesDataDao() {
		if (alarmTonesRuntimeDao == null) {
			alarmTonesRuntimeDao = getRuntimeExceptionDao(DBAlarmTone.class);
		}
		return alarmTonesRuntimeDao;
	}

	public RuntimeExceptionDao<DBAlarmToneQueue, Integer> getAlarmToneQueueDataDao() {
		if (alarmToneQueueRuntimeDao == null) {
			alarmToneQueueRuntimeDao = getRuntimeExceptionDao(DBAlarmToneQueue.class);
		}
		return alarmToneQueueRuntimeDao;
	}

	public RuntimeExceptionDao<DBFriend, Integer> getFriendDataDao() {
		if (friendRuntimeDao == null) {
			friendRuntimeDao = getRuntimeExceptionDao(DBFriend.class);
		}
		return friendRuntimeDao;
	}

	public RuntimeExceptionDao<DBTimeline, Integer> getTimelineDataDao() {
		if (timelineRuntimeDao == null) {
			timelineRuntimeDao = getRuntimeExceptionDao(DBTimeline.class);
		}
		return timelineRuntimeDao;
	}

	public RuntimeExceptionDao<DBGroup, Integer> getGroupDataDao() {
		if (groupRuntimeDao == null) {
			groupRuntimeDao = getRuntimeExceptionDao(DBGroup.class);
		}
		return groupRuntimeDao;
	}

	public RuntimeExceptionDao<DBGroupMember, Integer> getGroupMemberDataDao() {
		if (groupMemberRuntimeDao == null) {
			groupMemberRuntimeDao = getRuntimeExceptionDao(DBGroupMember.class);
		}
		return groupMemberRuntimeDao;
	}

	/**
	 * The superclass closes the database first. Clearing the fields afterwards makes every getter
	 * build a new DAO on its next call instead of returning one created before close.
	 */
	@Override
	public void close() {
		super.close();
		alarmsDao = null;
		alarmTonesDao = null;
		alarmToneQueueDao = null;
		friendDao = null;
		groupDao = null;
		groupMemberDao = null;
		timelineDao = null;
		alarmsRuntimeDao = null;
		alarmTonesRuntimeDao = null;
		alarmToneQueueRuntimeDao = null;
		friendRuntimeDao = null;
		groupRuntimeDao = null;
		groupMemberRuntimeDao = null;
		timelineRuntimeDao = null;
	}
}
