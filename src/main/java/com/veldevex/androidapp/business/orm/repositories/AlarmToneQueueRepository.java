/*
 * Wraps the ORMLite DAO for DBAlarmToneQueue rows with create, update, delete and per-alarm
 * queries. Each method catches SQLException and prints it instead of throwing; where there is a
 * result, it falls back to 0 for counts or null for lists, so callers must check for null.
 */
package com.veldevex.androidapp.business.orm.repositories;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.veldevex.androidapp.business.orm.DatabaseHelper;
import com.veldevex.androidapp.business.orm.DatabaseManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarmToneQueue;

import java.sql.SQLException;
import java.util.List;

public class AlarmToneQueueRepository {

    private DatabaseHelper db;
    Dao<DBAlarmToneQueue, Integer> alarmToneQueueDao;

    /**
     * Gets the helper through a new DatabaseManager and takes the queue DAO from it; if that
     * throws, the error is printed and alarmToneQueueDao stays null.
     */
    public AlarmToneQueueRepository(Context context){
        try {
            DatabaseManager dbm = new DatabaseManager();
            db = dbm.getHelper(context);
            alarmToneQueueDao = db.getAlarmToneQueueDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the row count the DAO reports, 1 for a single inserted row, or 0 when the insert
     * failed.
     */
    public int create(DBAlarmToneQueue alarmToneQueue){
        int result = 0;

        try {
            result = alarmToneQueueDao.create(alarmToneQueue);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int update(DBAlarmToneQueue alarmToneQueue){
        int result = 0;

        try {
            result = alarmToneQueueDao.update(alarmToneQueue);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int delete(DBAlarmToneQueue alarmToneQueue){
        int result = 0;

        try {
            result = alarmToneQueueDao.delete(alarmToneQueue);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns every row, or null rather than an empty list if the query failed.
     */
    public List getAll(){
        List<DBAlarmToneQueue> result = null;

        try {
            result = alarmToneQueueDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Filters on the alarmId column; with no match the list is empty, and on error it is null.
     */
    public List getAllForAlarm(Integer alarmId) {
        List<DBAlarmToneQueue> result = null;

        try {
            result = alarmToneQueueDao.queryBuilder()
                    .where().eq("alarmId", alarmId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Removes every queued row for the alarm.
     */
    public void deleteAllForAlarm(Integer alarmId){
        try {
            // Deletes in one statement using the same alarmId filter as getAllForAlarm; the count
            // of deleted rows is discarded.
            DeleteBuilder<DBAlarmToneQueue, Integer> deleteBuilder = alarmToneQueueDao.deleteBuilder();
            deleteBuilder.where().eq("alarmId", alarmId);

            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
