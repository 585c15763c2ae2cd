/*
 * ORMLite entity for the Friends table, with one row per person linked to a local user. Each row
 * holds the server record's identity, contact details, friendship state, alarm count and avatar
 * id. Rows are told apart by localId, which the database assigns, while id keeps the server's
 * number; no annotation here makes id unique. getFullname joins the two name fields and is used
 * both for display and for the natural sort order.
 */
package com.veldevex.androidapp.business.orm.daos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A friend, a friend request or a matched contact of the user userId, as synced from the server.
 * friendshipStatus holds the name of a FriendshipStatus.
 */
@DatabaseTable(tableName = "Friends")
public class DBFriend implements Comparable<DBFriend> {

    /**
     * Primary key filled in by the database on insert. It is 0 on a new object until the row is
     * created, and it has no setter.
     */
    @DatabaseField(generatedId = true)
    public int localId;

    /**
     * The server's id for this person. It is boxed, so a row built without it holds null.
     */
    @DatabaseField
    public Integer id;

    /**
     * Id of the local user this row belongs to, which lets one table hold the friends of several
     * users.
     */
    @DatabaseField
    public Integer userId;

    @DatabaseField
    public String firstName;

    @DatabaseField
    public String lastName;

    @DatabaseField
    public String username;

    @DatabaseField
    public String email;

    @DatabaseField
    public String mobile;

    @DatabaseField
    public String friendshipStatus;

    @DatabaseField
    public Long friendshipApprovalDate;

    @DatabaseField
    public Integer numberOfAlarms;

    /**
     * A primitive boolean, so the column never holds null. setActive converts a null Boolean
     * before storing it.
     */
    @DatabaseField
    public boolean active;

    @DatabaseField
    public Integer avatarId;

    public DBFriend() {
    }

    public int getLocalId() {
        return localId;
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getFriendshipStatus() {
        return friendshipStatus;
    }

    public void setFriendshipStatus(String friendshipStatus) {
        this.friendshipStatus = friendshipStatus;
    }

    public Long getFriendshipApprovalDate() {
        return friendshipApprovalDate;
    }

    public void setFriendshipApprovalDate(Long friendshipApprovalDate) {
        this.friendshipApprovalDate = friendshipApprovalDate;
    }

    public Integer getNumberOfAlarms() {
        return numberOfAlarms;
    }

    public void setNumberOfAlarms(Integer numberOfAlarms) {
        this.numberOfAlarms = numberOfAlarms;
    }

    public boolean isActive() {
        return active;
    }

    public Integer getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(Integer avatarId) {
        this.avatarId = avatarId;
    }

    /**
     * Null means active, as in DBAlarm.
     */
    public void setActive(Boolean active) {
        // Example: setActive(null) stores true and setActive(false) stores false. Without the
        // check, unboxing null would throw a NullPointerException.
        this.active = active == null ? true : active;
    }

    public String getFullname() {
        // Plain concatenation, so a null first or last name appears as the text null, e.g. "Ann
        // null".
        return firstName + " " + lastName;
    }

    /**
     * Sorts by full name ignoring case, as DBGroup sorts by group name.
     */
    @Override
    public int compareTo(DBFriend dbFriend) {
        String fullName = getFullname();
        String otherName = dbFriend.getFullname();

        // Case-insensitive, so "ann lee" and "Ann Lee" compare as 0 and keep no fixed order
        // between them when sorted.
        return fullName.compareToIgnoreCase(otherName);
    }
}
