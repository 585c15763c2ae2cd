/*
 * Keeps the user's alarms and incoming Veldevex events in the local store in step with the REST
 * server, and schedules the next one with the Android AlarmManager. downloadEvents fetches the
 * user's events, and handleDownloadEventsSuccess merges them into the alarm, tone and tone-queue
 * repositories, prunes local alarms the server no longer lists, then starts tone downloads and
 * calls programNextAlarm. updateAlarms pushes the other way: it sends deletes, creates and updates
 * for rows flagged requiresDelete or requiresUpload, and clears the flags on success.
 * programNextAlarm picks whichever of the next repeating alarm and the next single Veldevex fires
 * first. It registers one PendingIntent for AlarmNotificationActivity under request code 0, which
 * cancelNextAlarm clears.
 */
package com.veldevex.androidapp.business.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import com.veldevex.androidapp.business.VeldevexRestService;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.dtos.VeldevexDto;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.business.dtos.custom.NextAlarmDto;
import com.veldevex.androidapp.business.events.AlarmsUpdatedEvent;
import com.veldevex.androidapp.business.events.FriendAlarmUpdatedEvent;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.daos.DBAlarmToneQueue;
import com.veldevex.androidapp.business.orm.repositories.AlarmToneQueueRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmsRepository;
import com.veldevex.androidapp.components.activities.AlarmNotificationActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.basic.DateTimeUtils;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AlarmEventManager {
    /**
     * Log tag built from the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();
    /**
     * Lazily created shared instance returned by getInstance; the public constructor can still
     * make separate ones.
     */
    private static AlarmEventManager self;
    private final Context context;
    private AlarmsRepository alarmsRepository;
    private AlarmTonesRepository alarmTonesRepository;
    private AlarmToneQueueRepository alarmToneQueueRepository;


    /**
     * Used here only to look up a downloaded event's default tone by system id; tone downloads go
     * through AlarmToneManager.getInstance() directly.
     */
    private AlarmToneManager alarmToneManager;
    private VeldevexRestService veldevexRestService;

    /**
     * Creates the instance from the application context on the first call and returns that same
     * one afterwards.
     */
    public static AlarmEventManager getInstance() {
        if (self == null) {
            self = new AlarmEventManager(VeldevexApplication.getContext());
        }
        return self;
    }

    /**
     * Builds its own repository objects over the given context, while the tone manager and REST
     * service come from their shared instances, so VeldevexApplication's context must already be
     * available when this runs.
     */
    public AlarmEventManager(Context context) {
        this.context = context;
        alarmsRepository = new AlarmsRepository(context);
        alarmTonesRepository = new AlarmTonesRepository(context);
        alarmToneQueueRepository = new AlarmToneQueueRepository(context);
        alarmToneManager = AlarmToneManager.getInstance();
        veldevexRestService = VeldevexApplication.getContext().getRestService();
    }

    /**
     * Returns the signed-in user's alarms from the local store, sorted by DBAlarm's own ordering.
     * With updateFromNetwork true it first starts downloadEvents; downloaded changes are written
     * by that request's callback, not by this read.
     */
    public List<DBAlarm> getUsersAlarms(Boolean updateFromNetwork) {
        if (updateFromNetwork) {
            downloadEvents();
        }

        List<DBAlarm> alarms = alarmsRepository.getUsersAlarms(SessionManager.getInstance().getUserId());
        Collections.sort(alarms);
        return alarms;
    }

    /**
     * The friend's alarm is not returned; it is delivered through the EventBus as a
     * FriendAlarmUpdatedEvent.
     */
    public void getFriendAlarm(Integer friendId, Integer alarmId) {
        loadAlarmFromNetwork(friendId, alarmId);
    }

    /**
     * Reports whether newAlarm would ring together with another stored alarm: true when some other
     * active alarm has the same non-null hour and minute and shares at least one weekday. An
     * inactive newAlarm yields false unless testMode is set. Example: a new Monday and Wednesday
     * alarm at 07:00 against an active Wednesday and Friday alarm at 07:00 finds Wednesday in both
     * and returns true; the same alarm at 07:01 returns false.
     */
    public Boolean checkForConflict(DBAlarm newAlarm, Boolean testMode) {
        boolean result = false;

        if (!(newAlarm.isActive() || testMode)) {
            return false;
        }

        // Reads only local data; no download is started here.
        List<DBAlarm> alarms = getUsersAlarms(false);

        for (DBAlarm alarm : alarms) {
            // Skips the stored copy of the alarm being edited, matched by local id, so saving an
            // unchanged alarm does not conflict with itself.
            if ((newAlarm.getLocalId() != null && newAlarm.getLocalId().equals(alarm.getLocalId())) || (!newAlarm.isActive() && !testMode)) {
                continue;
            } else if (alarm.isActive() && newAlarm.getHour() != null && newAlarm.getMinute() != null && alarm.getHour() != null && alarm.getMinute() != null && (newAlarm.getHour().equals(alarm.getHour())) && (newAlarm.getMinute().equals(alarm.getMinute()))) {
                Set<DaysOfWeek> newDays = newAlarm.getDays();
                Set<DaysOfWeek> days = alarm.getDays();

                // Stops at the first weekday set in both alarms; the outer loop keeps going, but
                // result can only move from false to true.
                for (DaysOfWeek d : DaysOfWeek.values()) {
                    if (newDays.contains(d) && days.contains(d)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    public void deleteByLocalId(Integer localId) {
        alarmsRepository.deleteById(localId);
    }

    public DBAlarm getAlarmByLocalId(Integer localId) {
        return alarmsRepository.getById(localId);
    }

    /**
     * Looks up by the server's id, as opposed to the repository's local id used by the two methods
     * above.
     */
    public DBAlarm getAlarmBySystemId(Integer systemId) {
        return alarmsRepository.getBySystemId(systemId);
    }

    /**
     * A local id of 0 marks an alarm not yet stored and leads to create; any other id updates the
     * existing row.
     */
    public void createOrUpdate(DBAlarm alarm) {
        if (alarm.getLocalId() == 0) {
            alarmsRepository.create(alarm);
            Log.i(TAG, "AlarmCreated localId: " + alarm.getLocalId().toString());
        } else {
            alarmsRepository.update(alarm);
            Log.i(TAG, "AlarmUpdated localId: " + alarm.getLocalId().toString());
        }
    }

    /**
     * Shows the alarm screen for dbAlarm 5000 ms from now on the elapsed-realtime clock with
     * wakeup, so it rings about five seconds later even if the device sleeps and regardless of
     * wall-clock changes. A null alarm does nothing.
     */
    public void createImmediateVeldevex(DBAlarm dbAlarm) {
        if (dbAlarm != null) {

            Intent notificationIntent = new Intent(context, AlarmNotificationActivity.class);
            notificationIntent.putExtra("INTENT_PARAM_ALARM_ID", dbAlarm.getLocalId());
            notificationIntent.putExtra("INTENT_PARAM_IS_SNOOZE", false);

            // Request code 1 keeps this PendingIntent apart from the code 0 one used by
            // programNextAlarm, so an immediate Veldevex does not replace the scheduled next alarm.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, pendingIntent);
        }
    }

    /**
     * Requests the signed-in user's events from the server; nothing happens when no one is logged
     * in. The user id is captured before the call so makeCall uses the id from request time. A
     * failure reaches handleDownloadEventsFailure, which does nothing, leaving the local store as
     * it was.
     */
    public void downloadEvents() {
        if (SessionManager.getInstance().isLoggedIn()) {

            final int userId = SessionManager.getInstance().getUserId();

            RunnableCallback<List<AlarmEventDto>> loadEventsCallback = new RunnableCallback<List<AlarmEventDto>>() {
                @Override
                public void success(List<AlarmEventDto> eventDtos, Response response) {
                    handleDownloadEventsSuccess(eventDtos);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    handleDownloadEventsFailure(retrofitError);
                }

                @Override
                public void makeCall(Callback<List<AlarmEventDto>> wrapperCallback) {
                    VeldevexApplication.getContext().getRestService().getEvents(userId, wrapperCallback);
                }
            };

            VeldevexApplication.callRestService(loadEventsCallback);
        }
    }

    /**
     * Merges downloaded events into the local store, matching each one to a local alarm by server
     * id. Unknown ids become new alarms; known ids are refreshed only when this user sent them and
     * no local edit awaits upload. Local alarms with a server id missing from the list are then
     * deleted, listeners get an AlarmsUpdatedEvent, pending tones are downloaded and the next
     * alarm is rescheduled.
     */
    private void handleDownloadEventsSuccess(List<AlarmEventDto> alarmEventDtos) {
        int userId = SessionManager.getInstance().getUserId();

        // Server ids seen in this download, used after the loop to find local alarms the server
        // dropped.
        List<Integer> dtoIds = new ArrayList<Integer>();

        for (AlarmEventDto alarmEventDto : alarmEventDtos) {
            dtoIds.add(alarmEventDto.getId());

            DBAlarmTone dbAlarmTone = alarmToneManager.getAlarmToneBySystemId(alarmEventDto.getAlarmId());  // default ring tones

            // A tone unknown locally gets a placeholder row with requiresDownload set, named from
            // the event's alarm data, so the alarm can reference it before the file arrives.
            if (dbAlarmTone == null) {
                Log.i(TAG, "Downloading default alarmTone: " + alarmEventDto.getAlarmId().toString() + " sender: " + alarmEventDto.getSenderPersonId());
                dbAlarmTone = new DBAlarmTone();
                dbAlarmTone.setId(alarmEventDto.getAlarmId());
                dbAlarmTone.setUserId(alarmEventDto.getSenderPersonId());
                dbAlarmTone.setSenderId(alarmEventDto.getSenderPersonId());
                dbAlarmTone.setAlarmToneName(alarmEventDto.getAlarmDto().getName());
                dbAlarmTone.setRequiresDownload(true);
                alarmTonesRepository.create(dbAlarmTone);
            }

            // Read after any create above, so a new placeholder's local id is the one stored in
            // the alarm.
            Integer localRingtoneId = dbAlarmTone.getLocalId();

            // The fire time is cut from fixed positions of a yyyy-MM-ddTHH:mm string, so it must
            // be at least 16 characters long. The deprecated Date constructor wants years since
            // 1900 and zero-based months, hence the offsets: a month field of 03 becomes 2, an
            // hour field of 06 stays 6. Seconds are dropped.
            String dateString = alarmEventDto.getFireDateTimeStringUTC();
            Integer year = Integer.valueOf(dateString.substring(0, 4)) - 1900;
            Integer month = Integer.valueOf(dateString.substring(5, 7)) - 1;
            Integer day = Integer.valueOf(dateString.substring(8, 10));
            Integer hour = Integer.valueOf(dateString.substring(11, 13));
            Integer minute = Integer.valueOf(dateString.substring(14, 16));
            Date fireDate = new Date(year, month, day, hour, minute);

            // New local alarms are marked as already in sync (no upload, no delete) and active;
            // hour and minute are copied from the fire time for weekly scheduling.
            DBAlarm dbAlarm = alarmsRepository.getBySystemId(alarmEventDto.getId());
            if (dbAlarm == null) {  //new Alarm
                dbAlarm = new DBAlarm();
                dbAlarm.setId(alarmEventDto.getId());
                dbAlarm.setRequiresUpload(false);
                dbAlarm.setRequiresDelete(false);
                dbAlarm.setRingtoneId(localRingtoneId);
                dbAlarm.setUserId(userId);
                dbAlarm.setSenderUserId(alarmEventDto.getSenderPersonId());
                dbAlarm.setTargetUserId(alarmEventDto.getTargetPersonId());
                dbAlarm.setActive(true);
                dbAlarm.setSingleFireDate(fireDate);
                dbAlarm.setHour(hour);
                dbAlarm.setMinute(minute);


                // A sender other than this user marks an incoming Veldevex. The user's own alarms
                // take their weekday, enabled and repeat settings from the server instead.
                if (alarmEventDto.getSenderPersonId() != userId) {

                    //HANDLE NEW TRIGGAS
                    dbAlarm.setRepeatWeekly(false);
                    dbAlarm.setMyAlarm(false);
                    dbAlarm.setScheduledDateTime(alarmEventDto.getScheduledDateTime());

                    // A missing scheduled time is stamped locally with now in milliseconds and
                    // reported to the server once.
                    if (dbAlarm.getScheduledDateTime() == null) {
                        dbAlarm.setScheduledDateTime(System.currentTimeMillis());
                        reportEventScheduled(alarmEventDto.getId());     // not yet reported as scheduled
                    }

                    // Example: with no played time, a fire time 20 minutes ago gives
                    // playImmediately true; one 2 hours ago or 5 minutes ahead gives false.
                    Date nowDate = new Date();
                    // A Veldevex plays at once only when it is not both scheduled and played, and
                    // its fire time falls within the last hour (3600000 ms). An older or future
                    // fire time leaves it for normal scheduling.
                    dbAlarm.setPlayImmediately((alarmEventDto.getScheduledDateTime() == null || alarmEventDto.getPlayedDateTime() == null) && fireDate.getTime() < nowDate.getTime() && fireDate.getTime() > (nowDate.getTime() - 3600000));
                    dbAlarm.setAlarmName("Veldevex Bomb");
                } else {
                    dbAlarm.setMyAlarm(true);
                    //HANDLE MY ALARMS
                    dbAlarm.setSunday(alarmEventDto.getEverySunday());
                    dbAlarm.setMonday(alarmEventDto.getEveryMonday());
                    dbAlarm.setTuesday(alarmEventDto.getEveryTuesday());
                    dbAlarm.setWednesday(alarmEventDto.getEveryWednesday());
                    dbAlarm.setThursday(alarmEventDto.getEveryThursday());
                    dbAlarm.setFriday(alarmEventDto.getEveryFriday());
                    dbAlarm.setSaturday(alarmEventDto.getEverySaturday());
                    dbAlarm.setActive(alarmEventDto.getEnabled());
                    dbAlarm.setRepeatWeekly(alarmEventDto.getRepeatWeekly());
                    dbAlarm.setAlarmName(alarmEventDto.getLabel());
                }
                Log.i(TAG, "Creating Downloaded MyAlarm: sys: " + dbAlarm.getId().toString() + " local: " + dbAlarm.getLocalId().toString());
                alarmsRepository.create(dbAlarm);
                Log.i(TAG, "Created Downloaded MyAlarm: sys: " + dbAlarm.getId().toString() + " local: " + dbAlarm.getLocalId().toString());

                // An immediate Veldevex is shown only when its tone is already on the device;
                // otherwise the row stays stored with playImmediately set and nothing is triggered
                // here.
                if (dbAlarm.isPlayImmediately() && !dbAlarmTone.isRequiresDownload()) {
                    createImmediateVeldevex(dbAlarm);
                }
            } else {   //existing Veldevex or alarm
                // Only alarms this user sent are overwritten from the server, and only while no
                // local change awaits upload. Triggas from other users keep their local state once
                // stored.
                if (alarmEventDto.getSenderPersonId().equals(userId) && !dbAlarm.isRequiresUpload()) { // only alarms sent by this user are updated locally

                    dbAlarm.setSingleFireDate(fireDate);
                    dbAlarm.setHour(hour);
                    dbAlarm.setMinute(minute);
                    dbAlarm.setSunday(alarmEventDto.getEverySunday());
                    dbAlarm.setMonday(alarmEventDto.getEveryMonday());
                    dbAlarm.setTuesday(alarmEventDto.getEveryTuesday());
                    dbAlarm.setWednesday(alarmEventDto.getEveryWednesday());
                    dbAlarm.setThursday(alarmEventDto.getEveryThursday());
                    dbAlarm.setFriday(alarmEventDto.getEveryFriday());
                    dbAlarm.setSaturday(alarmEventDto.getEverySaturday());
                    dbAlarm.setActive(alarmEventDto.getEnabled());
                    dbAlarm.setRepeatWeekly(alarmEventDto.getRepeatWeekly());
                    dbAlarm.setRingtoneId(localRingtoneId);
                    dbAlarm.setTargetUserId(alarmEventDto.getTargetPersonId());
                    dbAlarm.setSenderUserId(alarmEventDto.getSenderPersonId());
                    dbAlarm.setAlarmName(alarmEventDto.getLabel());
                    alarmsRepository.update(dbAlarm);
                    // Local tone ids for the event's Veldevex queue, in the server's order.
                    List<Integer> queuedTriggas = new ArrayList<Integer>();
                    //HANDLE VELDEVEX QUEUE
                    if (alarmEventDto.getTriggas() != null) {
                        for (VeldevexDto veldevexDto : alarmEventDto.getTriggas()) {
                            // Each tone referenced by a queued Veldevex gets a local row, created as
                            // a placeholder flagged for download when not yet known.
                            DBAlarmTone dbAlarmToneForQueue = alarmTonesRepository.getBySystemId(veldevexDto.getAlarmId()); //veldevex tones
                            if (dbAlarmToneForQueue == null) {
                                dbAlarmToneForQueue = new DBAlarmTone();
                                dbAlarmToneForQueue.setId(veldevexDto.getAlarmId());
                                dbAlarmToneForQueue.setUserId(veldevexDto.getSenderId());
                                dbAlarmToneForQueue.setSenderId(veldevexDto.getSenderId());
                                dbAlarmToneForQueue.setAlarmToneName(veldevexDto.getAlarmName());
                                dbAlarmToneForQueue.setRequiresDownload(true);
                                alarmTonesRepository.create(dbAlarmToneForQueue);
                                Log.i(TAG, "Downloading setVeldevex alarmTone: " + veldevexDto.getAlarmId().toString() + " sender: " + veldevexDto.getSenderId());
                            }

                            queuedTriggas.add(dbAlarmToneForQueue.getLocalId());
                        }
                    }

                    // The queue is rebuilt from scratch, so its order follows the server's Veldevex
                    // list. An absent list leaves the queue empty.
                    alarmToneQueueRepository.deleteAllForAlarm(dbAlarm.getLocalId());
                    for (Integer alarmToneId : queuedTriggas) {
                        // Each queue row links this alarm's local id to one tone's local id.
                        DBAlarmToneQueue queueItem = new DBAlarmToneQueue();
                        queueItem.alarmId = dbAlarm.getLocalId();
                        queueItem.alarmToneId = alarmToneId;
                        alarmToneQueueRepository.create(queueItem);
                    }
                }
            }
        }

        // Any local alarm whose system id is absent from the download is removed. Alarms with no
        // system id yet are kept, since their upload is still to come.
        List<Integer> deleteIds = new ArrayList<Integer>();
        // Read after all creates and updates above, so alarms just downloaded carry ids found in
        // dtoIds and are kept.
        List<DBAlarm> dbAlarms = getUsersAlarms(false);
        for (DBAlarm dbAlarm : dbAlarms) {
            if (dbAlarm.getId() != null && !dtoIds.contains(dbAlarm.getId())) {
                deleteIds.add(dbAlarm.getLocalId());
            }
        }

        // Ids are gathered first and deleted afterwards, keeping repository writes out of the
        // scan.
        for (Integer deleteId : deleteIds) {
            deleteByLocalId(deleteId);
        }

        EventBus.getDefault().post(new AlarmsUpdatedEvent());
        // download any new alarm tones and schedule the next alarm
        AlarmToneManager.getInstance().downloadAlarmTones();
        // Rescheduling runs last so pruned alarms are already gone from the store when the next
        // alarm is chosen.
        programNextAlarm();
    }

    private void handleDownloadEventsFailure(RetrofitError retrofitError) {
    }

    /**
     * Pushes local changes for all of the user's alarms, and a flagged delete takes precedence
     * over a pending upload. Rows whose create or update fails keep requiresUpload, and non-404
     * delete failures keep requiresDelete, so they are sent again on the next call.
     */
    public void updateAlarms() {
        final Integer userId = SessionManager.getInstance().getUserId();

        List<DBAlarm> alarms = alarmsRepository.getAll(userId);
        Log.i(TAG, "updateAlarms()");
        for (DBAlarm alarm : alarms) {
            final Integer localAlarmId = alarm.getLocalId();
            Log.i(TAG, "updateAlarms(): " + localAlarmId.toString());
            if (alarm.isRequiresDelete()) {

                // An alarm never uploaded has no server id, so it is removed locally without a
                // request.
                if (alarm.getId() == null) {
                    alarmsRepository.deleteById(localAlarmId);
                    continue;
                } else {
                    // Final copies are needed so the anonymous callback can capture this alarm's
                    // ids.
                    final int eventId = alarm.getId(); // net id
                    RunnableCallback<RestResponseDto> deleteEventCallback = new RunnableCallback<RestResponseDto>() {
                        @Override
                        public void success(RestResponseDto restResponseDto, Response response) {
                            Log.i(TAG, "DeleteEventSuccess" + String.valueOf(localAlarmId));
                            alarmsRepository.deleteById(localAlarmId);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // A 404 means the server no longer has the event, so the local row is
                            // dropped as if the delete had succeeded.
                            if (retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 404) {
                                alarmsRepository.deleteById(localAlarmId);
                            }
                        }

                        @Override
                        public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                            VeldevexApplication.getContext().getRestService().deleteEvent(userId, eventId, wrapperCallback);
                        }
                    };
                    VeldevexApplication.callRestService(deleteEventCallback);
                }

            } else if (alarm.isRequiresUpload()) {
                Log.i(TAG, "updateAlarms() - requires upload: " + alarm.getLocalId().toString() + "/" + localAlarmId.toString());
                // Uploading needs the ringtone's server id; an alarm whose tone has none yet is
                // skipped and keeps requiresUpload for a later call.
                DBAlarmTone dbAlarmTone = alarmTonesRepository.getById(alarm.getRingtoneId());
                if (dbAlarmTone != null && dbAlarmTone.getId() != null) {
                    AlarmEventDto alarmEventDto = new AlarmEventDto();

                    // Only a positive server id is sent; null or 0 leaves the DTO id null, which
                    // routes to create below.
                    if (alarm.getId() != null && alarm.getId() > 0) {
                        alarmEventDto.setId(alarm.getId());
                    }

                    // Own alarms are sent with the user as both sender and target.
                    alarmEventDto.setTargetPersonId(userId);
                    alarmEventDto.setSenderPersonId(userId);

                    // The fire date is the device's current date plus the alarm's hour and minute,
                    // each zero-padded to two digits and followed by seconds, milliseconds and Z.
                    // Example: hour 7 and minute 5 give the time part T07:05:00.000Z.
                    String fireDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
                    fireDate += "T";
                    fireDate += String.format("%02d", alarm.getHour()) + ":" + String.format("%02d", alarm.getMinute()) + ":00.000Z";

                    alarmEventDto.setFireDateTimeStringUTC(fireDate);
                    alarmEventDto.setEverySunday(alarm.getSunday());
                    alarmEventDto.setEveryMonday(alarm.getMonday());
                    alarmEventDto.setEveryTuesday(alarm.getTuesday());
                    alarmEventDto.setEveryWednesday(alarm.getWednesday());
                    alarmEventDto.setEveryThursday(alarm.getThursday());
                    alarmEventDto.setEveryFriday(alarm.getFriday());
                    alarmEventDto.setEverySaturday(alarm.getSaturday());
                    alarmEventDto.setAlarmId(dbAlarmTone.getId());
                    alarmEventDto.setRepeatWeekly(alarm.isRepeatWeekly());
                    alarmEventDto.setEnabled(alarm.isActive());
                    alarmEventDto.setLabel(alarm.getAlarmName());
                    alarmEventDto.setVisibleToGroupId(alarm.getGroupId());
                    alarmEventDto.setScheduledDateTime(alarm.getScheduledDateTime());
                    alarmEventDto.setPlayedDateTime(alarm.getPlayedDateTime());

                    // No server id means a new event; handleCreateEventSuccess then saves the id
                    // the server returns. Otherwise the existing event is updated.
                    if (alarmEventDto.getId() == null) {
                        Log.i(TAG, "Uploading New Alarm localId: " + localAlarmId.toString());
                        RunnableCallback<AlarmEventDto> createEventCallback = new RunnableCallback<AlarmEventDto>() {
                            @Override
                            public void success(AlarmEventDto eventDto, Response response) {
                                handleCreateEventSuccess(eventDto, localAlarmId);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                handleCreateEventFailure(retrofitError);
                            }

                            @Override
                            public void makeCall(Callback<AlarmEventDto> wrapperCallback) {
                                VeldevexApplication.getContext().getRestService().createEvent(userId, alarmEventDto, wrapperCallback);
                            }
                        };

                        VeldevexApplication.callRestService(createEventCallback);

                    } else {
                        Log.i(TAG, "Uploading Existing Alarm localId: " + localAlarmId.toString());
                        RunnableCallback<AlarmEventDto> updateEventCallback = new RunnableCallback<AlarmEventDto>() {
                            @Override
                            public void success(AlarmEventDto eventDto, Response response) {
                                handleUpdateEventSuccess(eventDto, localAlarmId);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                handleUpdateEventFailure(retrofitError);
                            }

                            @Override
                            public void makeCall(Callback<AlarmEventDto> wrapperCallback) {
                                VeldevexApplication.getContext().getRestService().updateEvent(userId, alarmEventDto, wrapperCallback);
                            }
                        };
                        VeldevexApplication.callRestService(updateEventCallback);
                    }
                }
            }
        }

    }

    /**
     * Stores the server's id on the local row and clears requiresUpload. Later downloads then
     * match this alarm by system id instead of creating a second one, and pruning now covers it.
     * If the row was deleted locally while the request ran, only a log line is written.
     */
    private void handleCreateEventSuccess(AlarmEventDto alarmEventDto, Integer localAlarmId) {
        Log.i(TAG, "Uploading New Success Alarm localId: " + localAlarmId.toString());
        DBAlarm alarm = alarmsRepository.getById(localAlarmId);

        if (alarm != null) {
            alarm.setId(alarmEventDto.getId());
            alarm.setRequiresUpload(false);
            alarmsRepository.update(alarm);
            Log.i(TAG, "Uploading New Success Alarm (found) localId: " + localAlarmId.toString());
        } else {
            Log.i(TAG, "Uploading New Success Alarm (null) localId: " + localAlarmId.toString());
        }

    }

    /**
     * Clears requiresUpload after a successful update; the returned event's data is not copied
     * back. A row deleted meanwhile is ignored.
     */
    private void handleUpdateEventSuccess(AlarmEventDto alarmEventDto, Integer localAlarmId) {
        DBAlarm alarm = alarmsRepository.getById(localAlarmId);

        if (alarm != null) {
            alarm.setRequiresUpload(false);
            alarmsRepository.update(alarm);
        }
    }

    private void handleCreateEventFailure(RetrofitError retrofitError) {
    }

    private void handleUpdateEventFailure(RetrofitError retrofitError) {
    }

    /**
     * Cancels the alarm screen scheduled by programNextAlarm, matched by request code 0 and the
     * target activity. Intent extras take no part in PendingIntent matching, so an intent without
     * them still finds the scheduled one.
     */
    public void cancelNextAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentCancel = new Intent(context, AlarmNotificationActivity.class);
        PendingIntent pendingIntentCancel = PendingIntent.getActivity(context, 0, intentCancel, 0);
        alarmManager.cancel(pendingIntentCancel);
    }

    /**
     * Schedules the earlier of the next repeating alarm and the next single-fire Veldevex among
     * alarms as one RTC_WAKEUP alarm that opens AlarmNotificationActivity with that alarm's local
     * id. When logged out, or when neither exists, any scheduled alarm is cancelled instead.
     * Request code 0 with FLAG_UPDATE_CURRENT means each call replaces the previous schedule
     * rather than adding another.
     */
    @SuppressWarnings("deprecation")
    public void programNextAlarm(List<DBAlarm> alarms) {
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);

        if (!SessionManager.getInstance().isLoggedIn()) {
            //reset everything in case we had an alarm still scheduled
            cancelNextAlarm();
        } else {

            //get next local alarm notification and bring it up as a full screen intent at the appropriate time

            NextAlarmDto nextAlarmDto = DateTimeUtils.findNextAlarm(alarms);
            NextAlarmDto nextVeldevexDto = DateTimeUtils.findNextVeldevex(alarms);

            if (nextAlarmDto == null && nextVeldevexDto == null) {
                cancelNextAlarm();
                return;
            }

            Long alarmTimestamp = null;
            Long veldevexTimestamp = null;

            if (nextAlarmDto != null) {
                Calendar calendar = GregorianCalendar.getInstance();
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the enum
                // ordinal is shifted by one to compare with it.
                Integer targetDay = nextAlarmDto.getAlarmDay().ordinal() + 1;

                // With isLooped set the search starts tomorrow, so a target equal to today's
                // weekday lands seven days ahead.
                if (nextAlarmDto.isLooped()) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                // Walks forward a day at a time until the weekday matches. Example: on a Wednesday
                // (4) with a Monday target (2) it steps through 5, 6, 7, 1 and 2, landing five
                // days ahead.
                while (calendar.get(Calendar.DAY_OF_WEEK) != targetDay) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }

                // Hour and minute come from the alarm and seconds are zeroed; the date found above
                // is kept.
                calendar.set(Calendar.HOUR_OF_DAY, nextAlarmDto.getDbAlarm().getHour());
                calendar.set(Calendar.MINUTE, nextAlarmDto.getDbAlarm().getMinute());
                calendar.set(Calendar.SECOND, 0);
                alarmTimestamp = calendar.getTime().getTime();
            }

            if (nextVeldevexDto != null) {
                // A Veldevex fires at its stored single fire date.
                veldevexTimestamp = nextVeldevexDto.getDbAlarm().getSingleFireDate().getTime();
            }

            Intent notificationIntent = new Intent(context, AlarmNotificationActivity.class);
            Long fireTimestamp;

            // At least one of the two is non-null here because of the early return above.
            if (nextVeldevexDto == null) {
                notificationIntent.putExtra("INTENT_PARAM_ALARM_ID", nextAlarmDto.getDbAlarm().getLocalId());
                notificationIntent.putExtra("INTENT_PARAM_IS_SNOOZE", false);
                fireTimestamp = alarmTimestamp;
                Log.i(TAG, "VeldevexNull using myAlarm");
            } else if (nextAlarmDto == null) {
                notificationIntent.putExtra("INTENT_PARAM_ALARM_ID", nextVeldevexDto.getDbAlarm().getLocalId());
                notificationIntent.putExtra("INTENT_PARAM_IS_SNOOZE", false);
                fireTimestamp = veldevexTimestamp;
                Log.i(TAG, "MyAlarmNull using Veldevex");
            } else if (veldevexTimestamp < alarmTimestamp) {
                notificationIntent.putExtra("INTENT_PARAM_ALARM_ID", nextVeldevexDto.getDbAlarm().getLocalId());
                notificationIntent.putExtra("INTENT_PARAM_IS_SNOOZE", false);
                fireTimestamp = veldevexTimestamp;
                Log.i(TAG, "Veldevex before MyAlarm");
            } else {
                notificationIntent.putExtra("INTENT_PARAM_ALARM_ID", nextAlarmDto.getDbAlarm().getLocalId());
                notificationIntent.putExtra("INTENT_PARAM_IS_SNOOZE", false);
                fireTimestamp = alarmTimestamp;
                Log.i(TAG, "MyAlarm before Veldevex");
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.set(AlarmManager.RTC_WAKEUP, fireTimestamp, pendingIntent);

        }

    }

    /**
     * Reloads every alarm of the current user from a fresh repository and schedules from that
     * list, so it sees whatever the store holds at call time.
     */
    public void programNextAlarm() {
        AlarmsRepository alarmsRepository = new AlarmsRepository(context);
        List<DBAlarm> alarms = alarmsRepository.getAll(SessionManager.getInstance().getUserId());
        programNextAlarm(alarms);
    }

    /**
     * Fetches one event of another user and posts it on the EventBus as FriendAlarmUpdatedEvent.
     * Nothing is stored locally, and failures are dropped, so subscribers then receive no event.
     */
    private void loadAlarmFromNetwork(final Integer friendId, final Integer alarmId) {
        SessionManager.getInstance().getUserId();

        RunnableCallback<AlarmEventDto> getAlarmCallback = new RunnableCallback<AlarmEventDto>() {
            @Override
            public void success(AlarmEventDto eventDto, Response response) {
                EventBus.getDefault().post(new FriendAlarmUpdatedEvent(eventDto));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }

            @Override
            public void makeCall(Callback<AlarmEventDto> wrapperCallback) {
                VeldevexApplication.getContext().getRestService().getEvent(friendId, alarmId, wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(getAlarmCallback);

    }

    /**
     * Tells the server this device scheduled the event; success and failure are both ignored, so a
     * lost report is not retried here.
     */
    private void reportEventScheduled(final Integer alarmId) {
        final int userId = SessionManager.getInstance().getUserId();

        RunnableCallback<RestResponseDto> reportCallback = new RunnableCallback<RestResponseDto>() {
            @Override
            public void success(RestResponseDto restResponseDto, Response response) {
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                VeldevexApplication.getContext().getRestService().reportEventScheduled(userId, alarmId, wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(reportCallback);
    }

    /**
     * Tells the server the current user's event was played; the outcome is ignored in the same way
     * as reportEventScheduled.
     */
    public void reportEventPlayed(final Integer alarmId) {
        final int userId = SessionManager.getInstance().getUserId();

        RunnableCallback<RestResponseDto> reportCallback = new RunnableCallback<RestResponseDto>() {
            @Override
            public void success(RestResponseDto restResponseDto, Response response) {
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                VeldevexApplication.getContext().getRestService().reportEventPlayed(userId, alarmId, wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(reportCallback);
    }
}
