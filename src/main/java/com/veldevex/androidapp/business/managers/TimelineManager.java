/*
 * Keeps the current user's timeline entries in the local database in step with the server, and
 * keeps an unread badge count in shared preferences. getTimeline and refreshTimeline call
 * loadTimeline, which builds a LoadTimelineCallback and a RunnableCallbackHandler around it only
 * when no pair exists. The callback clears the pair on success or failure, so a new load can start
 * afterwards. On success, processTimeline adds new entries, takes over stored entries from another
 * user and deletes local entries the server did not return. It then adds the new count to the
 * badge and posts a TimelineUpdatedEvent with the badge total.
 */
package com.veldevex.androidapp.business.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldevex.androidapp.business.VeldevexRestService;
import com.veldevex.androidapp.business.dtos.TimelineDto;
import com.veldevex.androidapp.business.events.TimelineUpdatedEvent;
import com.veldevex.androidapp.business.orm.daos.DBTimeline;
import com.veldevex.androidapp.business.orm.repositories.TimelineRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.https.RunnableCallbackHandler;
import com.veldevex.androidapp.util.os.SessionManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TimelineManager {
    private static TimelineManager self = null;
    private TimelineRepository timelineRepository;
    private final int PRIVATE_MODE = Context.MODE_PRIVATE;
    private final Context context;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private VeldevexRestService veldevexRestService;
    /**
     * Non-null while a load is pending; loadTimeline uses it to avoid starting a second one.
     */
    private LoadTimelineCallback loadTimelineCallback;
    /**
     * Created together with the callback and cleared with it.
     */
    private RunnableCallbackHandler loadTimelineCallbackHandler;

    public TimelineManager(Context context) {
        this.context = context;
        timelineRepository = new TimelineRepository(context);
        veldevexRestService = VeldevexApplication.getContext().getRestService();
        // Uses the same preferences file name as GroupManager; the badge count is stored here.
        pref = context.getSharedPreferences("SHARED_PREFERENCES_NAME", PRIVATE_MODE);
        editor = pref.edit();
    }

    public static TimelineManager getInstance() {
        if (self == null) {
            self = new TimelineManager(VeldevexApplication.getContext());
        }
        return self;
    }

    public void refreshTimeline() {
        loadTimeline();
    }

    /**
     * Starts a load if asked, then returns the session user's stored entries straight from the
     * repository.
     */
    public List<DBTimeline> getTimeline(Boolean updateFromNetwork) {
        if (updateFromNetwork) {
            loadTimeline();
        }
        return timelineRepository.getAll(SessionManager.getInstance().getUserId());
    }

    public void clearTimeline() {
        // Deletes only this user's local rows; the badge count is left unchanged.
        timelineRepository.deleteByUserId(SessionManager.getInstance().getUserId());
    }

    public Integer getBadgeCount() {
        // Returns 0 when no count has ever been stored.
        return pref.getInt("SHARED_PREFERENCES_TIMELINE_BADGE_COUNT", 0);
    }

    public void resetBadgeCount() {
        setBadgeCount(0);
    }

    private void loadTimeline() {
        // While a load is pending, calls do nothing; the user id is fixed when the callback is
        // created.
        if (loadTimelineCallback == null) {
            loadTimelineCallback = new LoadTimelineCallback(SessionManager.getInstance().getUserId());
            loadTimelineCallbackHandler = new RunnableCallbackHandler<>(loadTimelineCallback);
        }
    }

    /**
     * Adds to the stored count and writes it back. A stored 3 plus 2 writes and returns 5, and an
     * increment of 0 returns the count unchanged.
     */
    private Integer incrementBadgeCount(Integer incrementCount) {
        Integer newCount = incrementCount + this.getBadgeCount();
        setBadgeCount(newCount);
        return newCount;
    }

    private void setBadgeCount(Integer count) {
        editor.putInt("SHARED_PREFERENCES_TIMELINE_BADGE_COUNT", count);
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();
    }

    private void processTimeline(List<TimelineDto> timelineDtos) {
        // Uses the session's current user, not the user id the request was made for.
        Integer userId = SessionManager.getInstance().getUserId();
        Integer newTimelineEvents = 0;

        List<Integer> dtoIds = new ArrayList<>();
        for (TimelineDto td : timelineDtos) {
            dtoIds.add(td.getId());
            DBTimeline timeline = timelineRepository.getBySystemId(td.getId());
            if (timeline == null) {
                timeline = new DBTimeline(td);
                timelineRepository.create(timeline);
                newTimelineEvents++;
            } else {
                // An entry stored without a user or under another user is reassigned to the
                // current one and counted as new, so it raises the badge.
                if (timeline.getUserId() == null || !timeline.getUserId().equals(SessionManager.getInstance().getUserId())) {
                    timeline.setUserId(userId);
                    timelineRepository.update(timeline);
                    newTimelineEvents++;
                }
            }
        }

        List<Integer> deleteIds = new ArrayList<>();
        // Passing false avoids starting another load from inside the callback. It reads only the
        // current user's entries, so other users' rows are never deleted here.
        List<DBTimeline> timelines = getTimeline(false);

        for (DBTimeline timeline : timelines) {
            if (!dtoIds.contains(timeline.getId())) {
                deleteIds.add(timeline.getId());
            }
        }

        for (Integer deleteId : deleteIds) {
            timelineRepository.deleteBySystemId(deleteId);
        }

        // The event carries the new badge total, not the number of new entries. With badge 4 and 2
        // new entries it carries 6; after deletions only, it carries the unchanged 4.
        if (newTimelineEvents > 0 || deleteIds.size() > 0) {
            EventBus.getDefault().post(new TimelineUpdatedEvent(incrementBadgeCount(newTimelineEvents)));
        }
    }

    private class LoadTimelineCallback implements RunnableCallback<List<TimelineDto>> {
        /**
         * The user whose timeline makeCall requests, fixed when the load starts.
         */
        private final Integer userId;

        public LoadTimelineCallback(Integer userId) {
            this.userId = userId;
        }

        @Override
        public void success(List<TimelineDto> timelineDtos, Response response) {
            processTimeline(timelineDtos);
            // Both fields are cleared only after processing, so the next loadTimeline can start a
            // fresh load.
            loadTimelineCallbackHandler = null;
            loadTimelineCallback = null;
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            // Data is left untouched on failure, and clearing the pair lets the next request try
            // again.
            loadTimelineCallbackHandler = null;
            loadTimelineCallback = null;
        }

        @Override
        public void makeCall(Callback<List<TimelineDto>> wrapperCallback) {
            // Uses the application's REST service directly rather than the manager's field.
            VeldevexApplication.getContext().getRestService().getTimeline(userId, wrapperCallback);
        }
    }

}
