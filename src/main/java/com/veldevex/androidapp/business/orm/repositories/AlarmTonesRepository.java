/*
 * Wraps the ORMLite DAO for DBAlarmTone rows and adds the filtered queries: visible tones per
 * user, tones waiting for download, and tones with a pending upload or delete. Rows are found
 * either by localId, the DAO key, or by the id column, which is called the system id here. Each
 * method catches SQLException, prints it and falls back to 0, null or nothing.
 */
package com.veldevex.androidapp.business.orm.repositories;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.veldevex.androidapp.business.orm.DatabaseHelper;
import com.veldevex.androidapp.business.orm.DatabaseManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;

import java.sql.SQLException;
import java.util.List;

public class AlarmTonesRepository {

    private DatabaseHelper db;
    Dao<DBAlarmTone, Integer> alarmTonesDao;

    /**
     * If the helper or the DAO cannot be obtained, the error is printed and alarmTonesDao stays
     * null.
     */
    public AlarmTonesRepository(Context context){
        try {
            DatabaseManager dbm = new DatabaseManager();
            db = dbm.getHelper(context);
            alarmTonesDao = db.getAlarmTonesDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(DBAlarmTone alarmTone){
        int result = 0;

        try {
            result = alarmTonesDao.create(alarmTone);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int update(DBAlarmTone alarmTone){
        int result = 0;

        try {
            result = alarmTonesDao.update(alarmTone);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int delete(DBAlarmTone alarmTone){
        int result = 0;

        try {
            result = alarmTonesDao.delete(alarmTone);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public List getAll(){
        List<DBAlarmTone> result = null;

        try {
            result = alarmTonesDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lists the user's visible tones. It leaves out rows flagged for delete or still awaiting
     * download, and the tone named "Temp-Veldevex".
     */
    public List getAll(Integer userId) {
        List result = null;

        try {
            // All four conditions are joined with AND, so a row is listed only when neither flag
            // is set, it belongs to userId, and its name differs from the excluded one.
            result = alarmTonesDao.queryBuilder()
                    .where().eq("requiresDelete", false)
                    .and().eq("requiresDownload", false)
                    .and().eq("userId", userId)
                    .and().ne("alarmToneName", "Temp-Veldevex")
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Not limited to one user: returns every row with requiresDownload set.
     */
    public List getAllForDownload() {
        List<DBAlarmTone> result = null;

        try {
            result = alarmTonesDao.queryBuilder()
                    .where().eq("requiresDownload", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public List getAllForUpload(Integer userId) {
        List<DBAlarmTone> result = null;

        try {
            Where<DBAlarmTone, Integer> where = alarmTonesDao.queryBuilder().where();

            // The two eq calls add clauses to the same Where, and or combines them before and
            // appends the user filter, giving (requiresUpload OR requiresDelete) AND userId = ?.
            // For example, a tone with requiresUpload false, requiresDelete true and a matching
            // userId is returned.
            result = where.or(
                    where.eq("requiresUpload", true),
                    where.eq("requiresDelete", true)
            ).and().eq("userId", userId)
            .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up by localId, the DAO key; the result is null when no row has that key or the query
     * failed.
     */
    public DBAlarmTone getById(Integer localId){
        DBAlarmTone result = null;

        try {
            result = alarmTonesDao.queryForId(localId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public DBAlarmTone getBySystemId(Integer alarmSystemId){
        DBAlarmTone result = null;

        try {
            // queryForFirst returns the first row with this id, or null when none matches.
            result =
                    alarmTonesDao.queryBuilder().where().eq("id", alarmSystemId)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes by localId and returns how many rows were removed: 0 when none matched or on error.
     */
    public int deleteById(Integer localId){
        int result = 0;

        try {
            result = alarmTonesDao.deleteById(localId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Removes every row whose id column equals alarmSystemId; no count is returned.
     */
    public void deleteBySystemId(Integer alarmSystemId){
        try {
            DeleteBuilder<DBAlarmTone, Integer> deleteBuilder = alarmTonesDao.deleteBuilder();
            deleteBuilder.where().eq("id", alarmSystemId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
