/*
 * Drives AlarmEventManager directly, with no screens. Each test opens a session, stores DBAlarm
 * rows through createOrUpdate, and then either calls programNextAlarm and reads what Robolectric's
 * AlarmManager shadow holds, or asks checkForConflict about alarms that are not stored. The alarm
 * helper reads the session's user id, so useSession must run before any alarm is built. scheduled
 * and assertNext query the shadow again on every call, so they always show the state left by the
 * latest programNextAlarm.
 */
package com.veldevex.androidapp.jobs;

import android.app.AlarmManager;
import android.content.Context;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data-layer rules jobs 14 and 15 rest on, through AlarmEventManager as the app calls it:
 * which alarm programNextAlarm schedules, and what checkForConflict counts as a clash.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest extends AppTestBase {

    /**
     * One hour in milliseconds (60 × 60 × 1000). Single-fire dates are placed this many hours from
     * the current time.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void nextAlarmIsTheEarlierOfOwnAlarmAndFriendsVeldevexAndNoneWhenNothingIsDue() {
        useSession(createUser("Nia"));
        AlarmEventManager manager = AlarmEventManager.getInstance();
        // No alarms are stored yet, so programNextAlarm must leave the shadow's schedule empty.
        manager.programNextAlarm();
        assertTrue(scheduled().isEmpty());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar numbers the days from SUNDAY = 1, so subtracting one indexes DaysOfWeek from
        // zero: a Tuesday (3) picks values()[2]. The own alarm therefore repeats on tomorrow's
        // weekday at the current hour and minute, about 24 hours ahead.
        DBAlarm own = alarm(true, tomorrow.get(Calendar.HOUR_OF_DAY), tomorrow.get(Calendar.MINUTE),
                DaysOfWeek.values()[tomorrow.get(Calendar.DAY_OF_WEEK) - 1]);
        // A not-mine alarm with no repeat days. The single fire date set on the next line alone
        // decides when it is due.
        DBAlarm veldevex = alarm(false, 0, 0);
        veldevex.setSingleFireDate(new Date(System.currentTimeMillis() + HOUR));
        manager.createOrUpdate(own);
        manager.createOrUpdate(veldevex);
        manager.programNextAlarm();
        // Due in one hour, it comes before the own alarm's roughly 24 hours, so it is the alarm
        // that gets scheduled, at its fire date.
        assertNext(veldevex, veldevex.getSingleFireDate().getTime());

        // Moved 72 hours ahead, it now falls after the own alarm, so the choice flips to the own
        // alarm's next occurrence.
        veldevex.setSingleFireDate(new Date(System.currentTimeMillis() + 72 * HOUR));
        manager.createOrUpdate(veldevex);
        manager.programNextAlarm();
        assertNext(own, tomorrow.getTimeInMillis());

        own.setActive(false);
        // An inactive own alarm and a single fire date already in the past leave nothing due. The
        // earlier entry must not survive this call.
        veldevex.setSingleFireDate(new Date(System.currentTimeMillis() - HOUR));
        manager.createOrUpdate(own);
        manager.createOrUpdate(veldevex);
        manager.programNextAlarm();
        assertTrue(scheduled().isEmpty());
    }

    @Test
    public void aClashIsAnActiveAlarmAtTheSameTimeOnASharedDay() {
        useSession(createUser("Odo"));
        AlarmEventManager manager = AlarmEventManager.getInstance();
        DBAlarm stored = alarm(true, 7, 30, DaysOfWeek.Monday, DaysOfWeek.Wednesday);
        manager.createOrUpdate(stored);

        // The same 7:30 on a shared Monday is a clash. A day the stored alarm does not use, or a
        // time one minute later, is not.
        assertTrue(manager.checkForConflict(alarm(true, 7, 30, DaysOfWeek.Monday), false));
        assertFalse(manager.checkForConflict(alarm(true, 7, 30, DaysOfWeek.Tuesday), false));
        assertFalse(manager.checkForConflict(alarm(true, 7, 31, DaysOfWeek.Monday), false));
        // The stored alarm checked against itself finds no clash, so an alarm can be saved again
        // without changing its time.
        assertFalse("the alarm being edited", manager.checkForConflict(stored, false));
        DBAlarm inactive = alarm(true, 7, 30, DaysOfWeek.Monday);
        inactive.setActive(false);
        assertFalse(manager.checkForConflict(inactive, false));
        // The second argument makes an inactive candidate count anyway. Without it, the same
        // inactive alarm raised no clash on the line above.
        assertTrue("test mode checks an inactive alarm too", manager.checkForConflict(inactive, true));

        // Once the stored alarm is inactive, it no longer blocks a new active alarm at its time
        // and day.
        stored.setActive(false);
        manager.createOrUpdate(stored);
        assertFalse(manager.checkForConflict(alarm(true, 7, 30, DaysOfWeek.Monday), false));
    }

    private static DBAlarm alarm(boolean mine, int hour, int minute, DaysOfWeek... days) {
        DBAlarm alarm = new DBAlarm();
        // Reads the current session's user id, so a session must be open before this helper is
        // called.
        alarm.setUserId(com.veldevex.androidapp.util.os.SessionManager.getInstance().getUserId());
        alarm.setMyAlarm(mine);
        alarm.setActive(true);
        alarm.setAlarmName(mine ? "Own" : "Veldevex Bomb");
        alarm.setHour(hour);
        alarm.setMinute(minute);
        // Weekly repeat is on exactly when at least one day is passed. With no days, the alarm
        // relies on a single fire date.
        alarm.setRepeatWeekly(days.length > 0);
        alarm.setDays(new HashSet<>(Arrays.asList(days)));
        return alarm;
    }

    private static List<ScheduledAlarm> scheduled() {
        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Returns the shadow's current list of alarms handed to the system AlarmManager.
        return shadowOf(alarmManager).getScheduledAlarms();
    }

    private static void assertNext(DBAlarm alarm, long at) {
        // Exactly one entry is expected after each programNextAlarm call.
        assertEquals(1, scheduled().size());
        ScheduledAlarm next = scheduled().get(0);
        // The PendingIntent's saved intent carries the chosen alarm's local id under
        // INTENT_PARAM_ALARM_ID, so this identifies which alarm won.
        assertEquals(alarm.getLocalId().intValue(), shadowOf(next.operation).getSavedIntent().getIntExtra("INTENT_PARAM_ALARM_ID", 0));
        // Compares whole minutes since the epoch, so differences below the minute boundary are
        // ignored. For example, 90,000 ms and 119,999 ms both divide to 1.
        assertEquals(at / 60000, next.triggerAtTime / 60000);
    }
}
