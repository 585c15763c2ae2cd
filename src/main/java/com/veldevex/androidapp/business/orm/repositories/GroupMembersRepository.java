/*
 * Wraps the ORMLite DAO for DBGroupMember rows, the links between groups and friends. Besides
 * single-row create, update and delete, it offers lookups by localId and groupId and a bulk delete
 * by friend. Each method catches SQLException, prints it and returns 0, null or nothing instead of
 * throwing.
 */
package com.veldevex.androidapp.business.orm.repositories;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.veldevex.androidapp.business.orm.DatabaseHelper;
import com.veldevex.androidapp.business.orm.DatabaseManager;
import com.veldevex.androidapp.business.orm.daos.DBGroupMember;

import java.sql.SQLException;
import java.util.List;

public class GroupMembersRepository {

    private DatabaseHelper db;
    Dao<DBGroupMember, Integer> groupMembersDao;

    /**
     * If obtaining the DAO fails, the error is printed and groupMembersDao stays null.
     */
    public GroupMembersRepository(Context context){
        try {
            DatabaseManager dbm = new DatabaseManager();
            db = dbm.getHelper(context);
            groupMembersDao = db.getGroupMemberDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * ORMLite sets the new localId on groupMember; the method returns 1 on success and 0 on error.
     */
    public int create(DBGroupMember groupMember){
        int result = 0;

        try {
            result = groupMembersDao.create(groupMember);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Updates the row that matches groupMember's localId and returns the rows changed, or 0.
     */
    public int update(DBGroupMember groupMember){
        int result = 0;

        try {
            result = groupMembersDao.update(groupMember);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Deletes by the object's localId; returns 0 if no row matched or on error.
     */
    public int delete(DBGroupMember groupMember){
        int result = 0;

        try {
            result = groupMembersDao.delete(groupMember);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Takes the localId key, not groupId or friendId, and returns the rows deleted.
     */
    public int deleteById(Integer groupMemberId) {
        int result = 0;

        try {
            result = groupMembersDao.deleteById(groupMemberId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Every membership row of every group, or null on error.
     */
    public List getAll(){
        List<DBGroupMember> result = null;

        try {
            result = groupMembersDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public List getAll(Integer userId) {
        List<DBGroupMember> result = null;

        try {
            result = groupMembersDao.queryBuilder()
                    .where().eq("userId", userId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Matches on groupId, not groupLocalId, so memberships that were recorded with a null groupId
     * are not returned.
     */
    public List getByGroupId(Integer groupId) {
        List<DBGroupMember> result = null;

        try {
            result = groupMembersDao.queryBuilder()
                    .where().eq("groupId", groupId)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up by localId; null when absent or on error.
     */
    public DBGroupMember getById(Integer localId){
        DBGroupMember result = null;

        try {
            result = groupMembersDao.queryForId(localId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public DBGroupMember getBySystemId(Integer systemId){
        DBGroupMember result = null;

        try {
            result =
                    groupMembersDao.queryBuilder().where().eq("id", systemId)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void deleteBySystemId(Integer systemId){
        try {
            DeleteBuilder<DBGroupMember, Integer> deleteBuilder = groupMembersDao.deleteBuilder();
            deleteBuilder.where().eq("id", systemId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the friend from every group at once, since the filter is only on friendId; the count
     * is discarded.
     */
    public void deleteByFriendId(Integer friendId){
        try {
            DeleteBuilder<DBGroupMember, Integer> deleteBuilder = groupMembersDao.deleteBuilder();
            deleteBuilder.where().eq("friendId", friendId);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
