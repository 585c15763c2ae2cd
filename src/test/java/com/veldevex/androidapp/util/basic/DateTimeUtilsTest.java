package com.veldevex.androidapp.util.basic;

import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.business.dtos.custom.NextAlarmDto;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The alarm-time rules that scheduling rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimeUtilsTest {

    private static DaysOfWeek dayFromToday(int offset) {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        return DaysOfWeek.values()[(today + offset) % 7];
    }

    private static DBAlarm alarm(DaysOfWeek day, int hour, boolean active, boolean mine) {
        DBAlarm alarm = new DBAlarm();
        alarm.setHour(hour);
        alarm.setMinute(0);
        alarm.setDays(EnumSet.of(day));
        alarm.setActive(active);
        alarm.setMyAlarm(mine);
        return alarm;
    }

    @Test
    public void nextAlarmIsTheEarliestOwnActiveAlarmAfterNow() {
        DBAlarm inTwoDays = alarm(dayFromToday(2), 9, true, true);
        DBAlarm tomorrow = alarm(dayFromToday(1), 9, true, true);
        DBAlarm inactive = alarm(dayFromToday(1), 6, false, true);
        DBAlarm notMine = alarm(dayFromToday(1), 5, true, false);
        DBAlarm deleted = alarm(dayFromToday(1), 4, true, true);
        deleted.setRequiresDelete(true);

        NextAlarmDto next = DateTimeUtils.findNextAlarm(Arrays.asList(inTwoDays, inactive, notMine, deleted, tomorrow));

        assertSame(tomorrow, next.getDbAlarm());
        assertEquals(dayFromToday(1), next.getAlarmDay());
        assertTrue(next.getMinutesToNextAlarm() > 0 && next.getMinutesToNextAlarm() <= 2 * 24 * 60);
    }

    @Test
    public void aTimeAlreadyPassedThisWeekWrapsToNextWeek() {
        // Midnight today counts as past even in its own minute.
        DBAlarm earlierToday = alarm(dayFromToday(0), 0, true, true);

        NextAlarmDto next = DateTimeUtils.findNextAlarm(Arrays.asList(earlierToday));

        assertTrue(next.isLooped());
        assertTrue(next.getMinutesToNextAlarm() >= 6 * 24 * 60);
        assertNull(DateTimeUtils.findNextAlarm(Arrays.asList(alarm(dayFromToday(1), 9, false, true))));
    }

    @Test
    public void daysAreNamedAsTheAlarmListShowsThem() {
        assertEquals("Weekends", DateTimeUtils.convertDaysSetToString(EnumSet.of(DaysOfWeek.Saturday, DaysOfWeek.Sunday)));
        assertEquals("Weekdays", DateTimeUtils.convertDaysSetToString(EnumSet.range(DaysOfWeek.Monday, DaysOfWeek.Friday)));
        assertEquals("Monday, Wednesday", DateTimeUtils.convertDaysSetToString(EnumSet.of(DaysOfWeek.Wednesday, DaysOfWeek.Monday)));
        assertEquals("Sun, Mon, Tue, Thu", DateTimeUtils.convertDaysSetToString(EnumSet.of(DaysOfWeek.Thursday, DaysOfWeek.Sunday, DaysOfWeek.Tuesday, DaysOfWeek.Monday)));
        assertFalse(DateTimeUtils.isWeekend(EnumSet.of(DaysOfWeek.Saturday)));
    }
}
