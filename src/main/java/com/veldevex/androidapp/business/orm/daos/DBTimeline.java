/*
 * ORMLite entity for the Timeline table, storing timeline entries for a local user. The
 * TimelineDto constructor builds a row from a server entry and stamps it with the session user's
 * id, so the session must be set up before it runs. The no-argument constructor lets ORMLite build
 * the rows it reads.
 */
package com.veldevex.androidapp.business.orm.daos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.veldevex.androidapp.business.dtos.TimelineDto;
import com.veldevex.androidapp.util.os.SessionManager;

/**
 * A timeline entry of the user userId; timelineEventType holds the name of a TimelineEventType.
 */
@DatabaseTable(tableName = "Timeline")
public class DBTimeline {

    /**
     * Primary key assigned by the database on insert. It is separate from id, which keeps the
     * server's number.
     */
    @DatabaseField(generatedId = true)
    public int localId;

    @DatabaseField
    public Integer id;

    @DatabaseField
    public Integer userId;

    @DatabaseField
    public Long date;

    @DatabaseField
    public String timelineEventType;

    @DatabaseField
    public Integer friendId;

    @DatabaseField
    public String friendName;

    public DBTimeline() {
    }

    /**
     * The entry belongs to the user of the current session.
     */
    public DBTimeline(TimelineDto timelineDto) {
        setId(timelineDto.getId());
        // The owner comes from SessionManager because TimelineDto carries no owner id. A row built
        // before login would get whatever id the session holds at that moment.
        setUserId(SessionManager.getInstance().getUserId());
        setDate(timelineDto.getDate());
        // Stores the enum's toString text. A missing type stays null instead of failing on the
        // toString call.
        setTimelineEventType(timelineDto.getTimelineEventType() == null ? null : timelineDto.getTimelineEventType().toString());
        setFriendId(timelineDto.getFriendId());
        setFriendName(timelineDto.getFriendName());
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

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getTimelineEventType() {
        return timelineEventType;
    }

    public void setTimelineEventType(String timelineEventType) {
        this.timelineEventType = timelineEventType;
    }

    public Integer getFriendId() {
        return friendId;
    }

    public void setFriendId(Integer friendId) {
        this.friendId = friendId;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }
}
