/*
 * Holds one friend group as a row of the Groups table, together with member lists that exist only
 * in memory. It is filled from a FriendGroupDto, matched against one by compare, and sorted by
 * name through compareTo. Two keys are kept: localId, assigned by the database, and id, copied
 * from the DTO.
 */
package com.veldevex.androidapp.business.orm.daos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.util.basic.CompareUtils;

import java.util.List;

@DatabaseTable(tableName = "Groups")
public class DBGroup implements Comparable<DBGroup> {

    /**
     * ORMLite fills this in when the row is inserted; an object that was never created keeps 0.
     */
    @DatabaseField(generatedId = true)
    public int localId;

    @DatabaseField
    public Integer id;

    @DatabaseField
    public Integer userId;

    @DatabaseField
    public String groupName;

    @DatabaseField
    public boolean requiresUpload;

    @DatabaseField
    public boolean requiresDelete;

    /**
     * These lists have no DatabaseField annotation, so ORMLite neither stores nor loads them, and
     * they stay null until a setter is called.
     */
    private List<Integer> groupMemberIds;
    private List<Integer> avatarGroupMemberIds;

    private List<DBFriend> groupMembers;

    public DBGroup() {
    }

    /**
     * Copies only id, owner and name; both flags start false, and localId stays 0 until the row is
     * created.
     */
    public DBGroup(FriendGroupDto friendGroupDto) {
        setId(friendGroupDto.getId());
        setUserId(friendGroupDto.getOwnerId());
        setGroupName(friendGroupDto.getName());
    }

    /**
     * Needs both the name and the owner to match; the id is not compared, so a DTO with another id
     * but the same name and owner still counts as equal.
     */
    public Boolean compare(FriendGroupDto friendGroupDto) {
        return CompareUtils.compare(getGroupName(), friendGroupDto.getName())
                        && CompareUtils.compare(getUserId(), friendGroupDto.getOwnerId());
    }

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<Integer> getGroupMemberIds() {
        return groupMemberIds;
    }

    public void setGroupMemberIds(List<Integer> groupMemberIds) {
        this.groupMemberIds = groupMemberIds;
    }

    public List<DBFriend> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(List<DBFriend> groupMembers) {
        this.groupMembers = groupMembers;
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

    public List<Integer> getAvatarGroupMemberIds() {
        return avatarGroupMemberIds;
    }

    public void setAvatarGroupMemberIds(List<Integer> avatarGroupMemberIds) {
        this.avatarGroupMemberIds = avatarGroupMemberIds;
    }

    @Override
    public int compareTo(DBGroup dbGroup) {
        // Orders by name ignoring case, so "alpha" sorts before "Beta"; both names must be
        // non-null, or compareToIgnoreCase throws NullPointerException.
        String groupName =this.getGroupName();
        String otherGroupName =dbGroup.getGroupName();

        return groupName.compareToIgnoreCase(otherGroupName);
    }
}
