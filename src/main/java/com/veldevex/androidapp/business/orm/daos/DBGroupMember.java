/*
 * Links one friend to one group as a row of the GroupMembers table, keeping the group's id and its
 * localId side by side, with upload and delete flags stored alongside.
 */
package com.veldevex.androidapp.business.orm.daos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "GroupMembers")
public class DBGroupMember {

    @DatabaseField(generatedId = true)
    public int localId;

    @DatabaseField
    public Integer groupId;

    /**
     * Holds the group's localId; only the DBGroup constructor sets it.
     */
    @DatabaseField
    public Integer groupLocalId;

    @DatabaseField
    public Integer friendId;

    @DatabaseField
    public boolean requiresUpload;

    @DatabaseField
    public boolean requiresDelete;


    public DBGroupMember() {
    }

    /**
     * Sets only the group's id and the friend; groupLocalId stays null.
     */
    public DBGroupMember(Integer groupId, Integer friendId) {
        this.friendId = friendId;
        this.groupId = groupId;
    }

    /**
     * Copies both of the group's keys, so the group should be created first: before that, its
     * localId is still 0.
     */
    public DBGroupMember(DBGroup dbGroup, Integer friendId) {
        this.groupId = dbGroup.getId();
        this.groupLocalId = dbGroup.getLocalId();
        this.friendId = friendId;
    }


    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getGroupLocalId() {
        return groupLocalId;
    }

    public void setGroupLocalId(Integer groupLocalId) {
        this.groupLocalId = groupLocalId;
    }

    public Integer getFriendId() {
        return friendId;
    }

    public void setFriendId(Integer friendId) {
        this.friendId = friendId;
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
}
