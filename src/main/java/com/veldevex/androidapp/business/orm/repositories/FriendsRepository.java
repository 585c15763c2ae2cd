/*
 * Wraps the ORMLite DAO for DBFriend rows: create, update and delete, lookups by localId or by the
 * id column, and per-user lists. Each method catches SQLException and prints it; where there is a
 * result, it returns 0 or null instead of throwing.
 */
package com.veldevex.androidapp.business.orm.repositories;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.veldevex.androidapp.business.orm.DatabaseHelper;
import com.veldevex.androidapp.business.orm.DatabaseManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;

import java.sql.SQLException;
import java.util.List;

public class FriendsRepository {

    private DatabaseHelper db;
    Dao<DBFriend, Integer> friendsDao;

    /**
     * On failure the error is printed and friendsDao stays null.
     */
    public FriendsRepository(Context context){
        try {
            DatabaseManager dbm = new DatabaseManager();
            db = dbm.getHelper(context);
            friendsDao = db.getFriendDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public int create(DBFriend friend){
        int result = 0;

        try {
            result = friendsDao.create(friend);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes the object by its DAO key and returns the rows changed: 0 when no row had that key or
     * on error.
     */
    public int update(DBFriend friend){
        int result = 0;

        try {
            result = friendsDao.update(friend);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int delete(DBFriend friend){
        int result = 0;

        try {
            result = friendsDao.delete(friend);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public List getAll(){
        List<DBFriend> result = null;

        try {
            result = friendsDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns all of the user's friends, whatever their status or active flag.
     */
    public List getAll(Integer userId){
        List<DBFriend> result = null;

        try {
            result = friendsDao.queryBuilder()
                    .where().eq("userId", userId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Keeps rows that match userId and the exact friendshipStatus string and have active set to
     * true, so an inactive friend with the right status is left out.
     */
    public List getAllByStatus(Integer userId, String friendStatus){
        List<DBFriend> result = null;

        try {
            result = friendsDao.queryBuilder()
                    .where().eq("userId", userId)
                    .and().eq("friendshipStatus", friendStatus)
                    .and().eq("active", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * localId is the DAO key; the result is null when no row has it.
     */
    public DBFriend getById(Integer localId){
        DBFriend result = null;

        try {
            result = friendsDao.queryForId(localId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Searches the id column instead of the key, so it takes the system id and returns the first
     * match or null.
     */
    public DBFriend getBySystemId(Integer systemId){
        DBFriend result = null;

        try {
            result =
                    friendsDao.queryBuilder().where().eq("id", systemId)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes every row whose id column equals friendId, which is the system id rather than
     * localId; the count is discarded.
     */
    public void deleteBySystemId(Integer friendId){
        try {
            DeleteBuilder<DBFriend, Integer> deleteBuilder = friendsDao.deleteBuilder();
            deleteBuilder.where().eq("id", friendId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
