/*
 * Wraps the ORMLite DAO for DBAlarm rows with create, update, delete and a few filtered queries.
 * Rows are addressed either by the DAO key through getById and deleteById, or by the id column as
 * the system id. Each method catches SQLException, prints it and returns 0 or null instead of
 * throwing.
 */
package com.veldevex.androidapp.business.orm.repositories;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.veldevex.androidapp.business.orm.DatabaseHelper;
import com.veldevex.androidapp.business.orm.DatabaseManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;

import java.sql.SQLException;
import java.util.List;

public class AlarmsRepository {

    private DatabaseHelper db;
    Dao<DBAlarm, Integer> alarmsDao;

    /**
     * A failure here is only printed and leaves alarmsDao null.
     */
    public AlarmsRepository(Context context){
        try {
            DatabaseManager dbm = new DatabaseManager();
            db = dbm.getHelper(context);
            alarmsDao = db.getAlarmsDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(DBAlarm alarm){
        int result = 0;

        try {
            result = alarmsDao.create(alarm);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int update(DBAlarm alarm){
        int result = 0;

        try {
            result = alarmsDao.update(alarm);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int delete(DBAlarm alarm){
        int result = 0;

        try {
            result = alarmsDao.delete(alarm);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Takes the DAO key, the same value getById takes, not the id column that getBySystemId
     * searches.
     */
    public int deleteById(Integer id){
        int result = 0;

        try {
            result = alarmsDao.deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Every row for every user, or null on error.
     */
    public List getAll(){
        List<DBAlarm> result = null;

        try {
            result = alarmsDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns all of the user's rows, including those flagged requiresDelete, unlike
     * getUsersAlarms.
     */
    public List getAll(Integer userId) {
        List result = null;

        try {
            result = alarmsDao.queryBuilder()
                    .where().eq("userId", userId).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Narrows the result to rows that are not flagged for delete, are marked myAlarm, and are
     * owned by userId.
     */
    public List getUsersAlarms(Integer userId){
        List result = null;

        try {
            result = alarmsDao.queryBuilder()
                    .where().eq("requiresDelete", false).and()
                    .eq("myAlarm", true).and().eq("userId", userId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Keeps only rows with myAlarm false whose ringtoneId equals the given local tone id; no user
     * filter is applied.
     */
    public List getAlarmsByLocalRingtoneId(Integer localAlarmToneId){
        List result = null;

        try {
            result = alarmsDao.queryBuilder()
                    .where().eq("myAlarm", false).and()
                    .eq("ringtoneId", localAlarmToneId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public DBAlarm getById(Integer localId){
        DBAlarm result = null;

        try {
            result = alarmsDao.queryForId(localId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Finds the first row whose id column equals systemId, or null if there is none or on error.
     */
    public DBAlarm getBySystemId(Integer systemId){
        DBAlarm result = null;

        try {
            result =
                    alarmsDao.queryBuilder().where().eq("id", systemId)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

}
