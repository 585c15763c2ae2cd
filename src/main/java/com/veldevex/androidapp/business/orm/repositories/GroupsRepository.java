/*
 * Wraps an ORMLite DAO for group rows behind create, update, delete and query methods, fetching
 * the DAO once in the constructor from the helper that DatabaseManager hands out. Each method
 * catches SQLException, prints its stack trace and returns a neutral value instead of throwing: 0
 * rows for writes, null for reads, nothing for the void delete. Callers cannot tell a database
 * error from an empty result, so they must check for 0 or null themselves.
 */
package com.veldevex.androidapp.business.orm.repositories;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.veldevex.androidapp.business.orm.DatabaseHelper;
import com.veldevex.androidapp.business.orm.DatabaseManager;
import com.veldevex.androidapp.business.orm.daos.DBGroup;

import java.sql.SQLException;
import java.util.List;

public class GroupsRepository {

    private DatabaseHelper db;
    /**
     * Package-private and assigned only in the constructor; every other method goes through it.
     */
    Dao<DBGroup, Integer> groupsDao;

    public GroupsRepository(Context context){

        try {

            DatabaseManager dbManager = new DatabaseManager();

            db = dbManager.getHelper(context);

            groupsDao = db.getGroupDao();

        } catch (SQLException e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns the row count from ORMLite's create, normally 1 for a successful insert and 0 when a
     * SQLException was caught.
     */
    public int create(DBGroup dbGroup){

        int rowCount = 0;

        try {

            rowCount = groupsDao.create(dbGroup);

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return rowCount;
    }

    public int update(DBGroup dbGroup){

        int rowCount = 0;

        try {

            rowCount = groupsDao.update(dbGroup);

        } catch (SQLException e){

            e.printStackTrace();
        }

        return rowCount;
    }


    public int delete(DBGroup dbGroup){

        int rowCount = 0;

        try {

            rowCount = groupsDao.delete(dbGroup);

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return rowCount;
    }

    public int deleteById(Integer groupId) {

        int rowCount = 0;

        try {
            rowCount = groupsDao.deleteById(groupId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return rowCount;
    }


    /**
     * Returns a raw List of DBGroup, or null rather than an empty list if the query threw.
     */
    public List getAll(){

        List<DBGroup> dbGroupList = null;

        try {

            dbGroupList = groupsDao.queryForAll();

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return dbGroupList;
    }

    /**
     * Filters on the userId column by name, so the string must match the column name that DBGroup
     * maps.
     */
    public List getAll(Integer userId){

        List<DBGroup> dbGroupList = null;

        try {

            dbGroupList = groupsDao.queryBuilder()
                    .where().eq("userId", userId).query();

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return dbGroupList;
    }

    public DBGroup getById(Integer id){

        DBGroup dbGroup = null;

        try {

            dbGroup = groupsDao.queryForId(id);

        } catch (SQLException e) {

            e.printStackTrace();
        }

        return dbGroup;
    }

    /**
     * Queries the column named id through the query builder rather than queryForId. queryForFirst
     * returns the first matching row, or null when no row matches.
     */
    public DBGroup getBySystemId(Integer id){

        DBGroup dbGroup=null;

        try {

            dbGroup = groupsDao.queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }


        return dbGroup;
    }

    /**
     * Deletes every row whose id column equals the argument. Unlike deleteById, it returns no
     * count and reports failure only through the printed stack trace.
     */
    public void deleteBySystemId(Integer id) {

        try {
            DeleteBuilder<DBGroup,Integer> deleteBuilder = groupsDao.deleteBuilder();
            deleteBuilder.where().eq("id",id);
            deleteBuilder.delete();

        } catch(SQLException e) {
            e.printStackTrace();
        }
    }
}
