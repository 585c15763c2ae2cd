/*
 * Works like the group repository, but for timeline rows. The constructor fetches the timeline DAO
 * from the helper, and each method delegates to it while turning a SQLException into a 0 count, a
 * null result or a silent no-op. Beyond the group methods, it returns one user's entries newest
 * first and can remove all of a user's entries in a single delete statement.
 */
package com.veldevex.androidapp.business.orm.repositories;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.veldevex.androidapp.business.orm.DatabaseHelper;
import com.veldevex.androidapp.business.orm.DatabaseManager;
import com.veldevex.androidapp.business.orm.daos.DBTimeline;

import java.sql.SQLException;
import java.util.List;

public class TimelineRepository {

    private DatabaseHelper db;

    /**
     * Shared by all methods; only the constructor assigns it.
     */
    Dao<DBTimeline, Integer> timelineDao;

    public TimelineRepository(Context context){

        try {

            DatabaseManager dbManager = new DatabaseManager();

            db = dbManager.getHelper(context);

            timelineDao = db.getTimelineDao();

        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

    /**
     * Row count from ORMLite; 0 means either nothing was inserted or a SQLException was caught.
     */
    public int create(DBTimeline dbTimeline){

        int rowCount = 0;

        try {

            rowCount = timelineDao.create(dbTimeline);

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return rowCount;
    }

    public int update(DBTimeline dbTimeline){

        int rowCount = 0;

        try {

            rowCount = timelineDao.update(dbTimeline);

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return rowCount;
    }

    public int delete(DBTimeline dbTimeline){

        int rowCount = 0;

        try {

            rowCount = timelineDao.delete(dbTimeline);

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return rowCount;
    }


    /**
     * No ordering is applied, and the result is null if the query threw.
     */
    public List getAll(){

        List<DBTimeline> dbTimelineList = null;

        try {

            dbTimelineList = timelineDao.queryForAll();

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return dbTimelineList;
    }

    /**
     * orderBy("date", false) sorts descending, so entries dated 3, 1 and 2 come back as 3, 2, 1.
     * The result is null if the query threw.
     */
    public List getAll(Integer userId){

        List<DBTimeline> dbTimelineList = null;

        try {

            dbTimelineList = timelineDao.queryBuilder().orderBy("date",false).where().eq("userId", userId).query();

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return dbTimelineList;
    }

    public DBTimeline getById(Integer id){

        DBTimeline dbTimeline = null;

        try {

            dbTimeline = timelineDao.queryForId(id);

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return dbTimeline;
    }

    /**
     * Filters the column named id and returns the first match or null. getById, by contrast, looks
     * up the DAO's primary key.
     */
    public DBTimeline getBySystemId(Integer id){

        DBTimeline dbTimeline = null;

        try {

            dbTimeline = timelineDao.queryBuilder().where().eq("id", id).queryForFirst();

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return dbTimeline;
    }

    public void deleteBySystemId(Integer id) {

        try {
            DeleteBuilder<DBTimeline,Integer> deleteBuilder = timelineDao.deleteBuilder();
            deleteBuilder.where().eq("id",id);
            deleteBuilder.delete();

        } catch(SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every timeline row for the user in one DELETE. The affected count is discarded, and
     * a failure only prints a stack trace.
     */
    public void deleteByUserId(Integer userId) {

        try {
            DeleteBuilder<DBTimeline,Integer> deleteBuilder = timelineDao.deleteBuilder();
            deleteBuilder.where().eq("userId",userId);
            deleteBuilder.delete();

        } catch(SQLException e) {
            e.printStackTrace();
        }
    }
}
