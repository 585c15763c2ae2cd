/*
 * Covers the alarms list and the alarm screen, alarm scheduling in AlarmManager, and the ringing
 * screen, under Robolectric and against the test server. Tests build screens with Robolectric,
 * drive them through clicks and dialogs, and follow the intents each screen starts into the next
 * screen. They then check the local store through AlarmEventManager, the server through
 * synchronous REST calls, and the system schedule through the AlarmManager shadow. HostAudio
 * replaces the speaker: it maps each file the app opens to a key built from its contents and logs
 * the keys in order, so the played sequence can be compared. Most tests need downloadTones first,
 * because the alarm screen refuses to save without a tone.
 */
package com.veldevex.androidapp.jobs;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmDto;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.orm.DatabaseHelper;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.repositories.AlarmToneQueueRepository;
import com.veldevex.androidapp.components.activities.AlarmActivity;
import com.veldevex.androidapp.components.activities.AlarmNotificationActivity;
import com.veldevex.androidapp.components.activities.AlarmsActivity;
import com.veldevex.androidapp.components.activities.SelectGroupActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.AlarmSettingsRow;
import com.veldevex.androidapp.components.widgets.VeldevexSwitch;
import com.veldevex.androidapp.util.basic.DateTimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import retrofit.mime.TypedFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 14 and 15: the alarms list and the alarm screen; the next alarm in AlarmManager, and the
 * alarm going off (own tone, friends' queued veldevexes, snooze, dismiss, a friend's bomb).
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest extends AppTestBase {

    @Test
    public void alarmIsCreatedEditedRefusedOnAClashAndDeletedOnTheServer() {
        LoginSuccessDto me = createUser("Alma");
        useSession(me);
        downloadTones();
        FriendGroupDto groupDto = new FriendGroupDto();
        groupDto.setName("Early birds");
        groupDto.setFriendIds(Collections.<Integer>emptySet());
        // The group is created on the server with no members and then pulled into the app. Waiting
        // for it means the group picker has a row to click.
        AppTestBase.<RestResponseDto>call(cb -> rest().createGroup(me.getPartyId(), groupDto, cb));
        GroupManager.getInstance().refreshGroups();
        waitFor("the group", () -> !GroupManager.getInstance().getGroups(false).isEmpty());

        ActivityController<AlarmsActivity> listController = Robolectric.buildActivity(AlarmsActivity.class).setup();
        AlarmsActivity list = listController.get();
        list.findViewById(R.id.header_right_button).performClick();
        // The list's header button starts the alarm screen, which is built from the intent the
        // list started.
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        fill(screen, "Wake up", 7, 30);
        repeatOn(screen, DaysOfWeek.Monday, DaysOfWeek.Wednesday);
        screen.findViewById(R.id.group_alarm_settings_row).performClick();
        Intent pickGroup = shadowOf(screen).getNextStartedActivity();
        SelectGroupActivity groups = Robolectric.buildActivity(SelectGroupActivity.class, pickGroup).setup().get();
        ((LinearLayout) groups.findViewById(R.id.groups_list_view)).getChildAt(0).performClick();
        shadowOf(screen).receiveResult(pickGroup, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
        assertEquals("Monday, Wednesday", row(screen, R.id.repeat_alarm_settings_row).getData());
        assertEquals("Early birds", row(screen, R.id.group_alarm_settings_row).getData());
        // A new alarm starts with this tone already chosen, so saving needs no tone pick.
        assertEquals("Quadruple High Beep", row(screen, R.id.veldevex_alarm_settings_row).getData());
        screen.findViewById(R.id.save_alarm_button).performClick();
        assertTrue(screen.isFinishing());

        // Waits until the saved alarm has a server id, which means its upload finished.
        DBAlarm saved = uploaded();
        // Both flags are on because fill clicked their checkboxes.
        assertTrue(saved.isSnooze() && saved.isPlayMyAlarm());
        AlarmEventDto event = events(me).get(0);
        assertEquals("Wake up", event.getLabel());
        // The server stores the tone by its system id, here the one ownTone's own comment ties to
        // new alarms.
        assertEquals(Integer.valueOf(8), event.getAlarmId());
        assertTrue(event.getEveryMonday() && event.getEveryWednesday() && !event.getEveryTuesday() && event.getEnabled());
        assertEquals(GroupManager.getInstance().getGroups(false).get(0).getId(), event.getVisibleToGroupId());
        // The fire time sent to the server carries the chosen 07:30.
        assertTrue(event.getFireDateTimeStringUTC().contains("T07:30"));

        // Pausing and resuming makes the list reload, and populateItems then lays out the row
        // views so they can be read.
        listController.pause().resume();
        ListView rows = list.findViewById(R.id.alarms_list_view);
        shadowOf(rows).populateItems();
        View first = rows.getChildAt(0);
        assertEquals(DateTimeUtils.displayTime(7, 30), text(first, R.id.row_alarm_time_text));
        assertEquals("Wake up", text(first, R.id.row_alarm_name_text));
        assertEquals("Monday, Wednesday", text(first, R.id.row_alarm_days_text));

        // Clicking a row opens the alarm screen for editing, with the stored values filled in.
        rows.performItemClick(first, 0, rows.getItemIdAtPosition(0));
        AlarmActivity edit = Robolectric.buildActivity(AlarmActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Wake up", row(edit, R.id.label_alarm_settings_row).getData());
        edit.findViewById(R.id.label_alarm_settings_row).performClick();
        typeInDialog(R.id.alarm_label_text, "Wake up now");
        edit.findViewById(R.id.save_alarm_button).performClick();
        // The edit is confirmed only when the server returns the new label.
        waitFor("the edit on the server", () -> "Wake up now".equals(events(me).get(0).getLabel()));

        list.findViewById(R.id.header_right_button).performClick();
        AlarmActivity clash = Robolectric.buildActivity(AlarmActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        fill(clash, "Clash", 7, 30);
        repeatOn(clash, DaysOfWeek.Monday);
        // 7:30 on Monday clashes with the stored Monday and Wednesday alarm, so saving is refused.
        clash.findViewById(R.id.save_alarm_button).performClick();
        assertEquals(list.getString(R.string.toast_alarm_conflict), ShadowToast.getTextOfLatestToast());
        assertFalse(clash.isFinishing());
        // The refused alarm was not stored, so the user still has exactly one alarm.
        assertEquals(1, AlarmEventManager.getInstance().getUsersAlarms(false).size());

        listController.pause().resume();
        shadowOf(rows).populateItems();
        // A long click switches the row into delete mode. populateItems runs again so the row view
        // shows the delete button.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, saved.getLocalId());
        shadowOf(rows).populateItems();
        View delete = rows.getChildAt(0).findViewById(R.id.row_alarm_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The adapter drops the row at once, before the deletion reaches the server.
        assertEquals(0, rows.getAdapter().getCount());
        waitFor("the deletion on the server", () -> AlarmEventManager.getInstance().getAlarmByLocalId(saved.getLocalId()) == null);
        assertTrue(events(me).isEmpty());
        // With no alarm left, the next-alarm schedule is empty too.
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void savingWithoutAToneOrANameIsRefused() {
        useSession(createUser("Bert"));
        AlarmActivity noTone = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // A name and a time are given but no tone, because the tones have not been downloaded yet.
        fill(noTone, "Early", 6, 0);
        noTone.findViewById(R.id.save_alarm_button).performClick();
        assertEquals("Please select alarm tone", ShadowToast.getTextOfLatestToast());

        downloadTones();
        AlarmActivity noName = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // With tones present but no name filled in, saving is refused for the missing name.
        noName.findViewById(R.id.save_alarm_button).performClick();
        assertEquals("Please enter an alarm name", ShadowToast.getTextOfLatestToast());
        assertFalse(noTone.isFinishing() || noName.isFinishing());
        // Neither refused save stored anything.
        assertTrue(AlarmEventManager.getInstance().getUsersAlarms(false).isEmpty());
    }

    @Test
    public void nextAlarmIsScheduledOnSaveAfterBootAndAfterATimeZoneChange() {
        useSession(createUser("Cleo"));
        downloadTones();
        // Two hours from now, wrapping past midnight: at 23:xx this gives (23 + 2) % 24 = 1.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        saveAlarm("Run", hour, 15);
        DBAlarm alarm = AlarmEventManager.getInstance().getUsersAlarms(false).get(0);
        assertScheduledAt(alarm, hour, 15);

        ScheduledAlarm scheduled = shadowOf(alarmManager()).getScheduledAlarms().get(0);
        // Cancelling the scheduled PendingIntent leaves the shadow empty, as after a restart, so
        // the boot broadcast has to schedule the alarm again.
        alarmManager().cancel(scheduled.operation);   // a restart clears the host's alarms
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the broadcast receivers, which are queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertScheduledAt(alarm, hour, 15);
        // Opened without an alarm id, the ringing screen closes itself.
        assertTrue("no alarm named", Robolectric.buildActivity(AlarmNotificationActivity.class).setup().get().isFinishing());

        TimeZone before = TimeZone.getDefault();
        try {
            // Picks a zone whose offset surely differs from the current one: a default of UTC+9
            // (raw offset 9 × 3,600,000 ms) moves to New York, anything else moves to Tokyo.
            TimeZone.setDefault(TimeZone.getTimeZone(before.getRawOffset() == 9 * 3600000 ? "America/New_York" : "Asia/Tokyo"));
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            // assertScheduledAt reads the trigger in the new default zone, so the alarm must be
            // scheduled again at the same local hour and minute.
            assertScheduledAt(alarm, hour, 15);
        } finally {
            // Restores the zone even when an assertion fails, so later tests run in the original
            // zone.
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void aDownloadKeepsANewAlarmAndAnEditThatAreNotUploadedYet() {
        LoginSuccessDto me = createUser("Ines");
        useSession(me);
        downloadTones();
        saveAlarm("Swim", 6, 45);
        DBAlarm edited = uploaded();
        edited.setAlarmName("Swim later");
        // The local edit is flagged for upload without being sent, so it stands for a change that
        // has not reached the server.
        edited.setRequiresUpload(true);
        DBAlarm unsent = new DBAlarm();
        unsent.setAlarmName("Run");
        unsent.setUserId(me.getPartyId());
        unsent.setMyAlarm(true);
        unsent.setRequiresUpload(true);
        // The unsent alarm reuses the stored alarm's tone and has no server id.
        unsent.setRingtoneId(edited.getRingtoneId());
        unsent.setHour(5);
        unsent.setMinute(30);
        AlarmEventManager.getInstance().createOrUpdate(edited);   // both still wait for their upload
        AlarmEventManager.getInstance().createOrUpdate(unsent);
        AlarmEventDto yoga = events(me).get(0);   // made on another device
        // A copy of the server event with its id cleared is created as a new event, as if it had
        // been made on another device.
        yoga.setId(null);
        yoga.setLabel("Yoga");
        Integer yogaId = rest().createEvent(me.getPartyId(), yoga).getId();

        AlarmEventManager.getInstance().downloadEvents();
        // Waiting for the new event by its server id shows that the download has been applied.
        waitFor("the download", () -> AlarmEventManager.getInstance().getAlarmBySystemId(yogaId) != null);
        List<String> names = new ArrayList<>();
        for (DBAlarm alarm : AlarmEventManager.getInstance().getUsersAlarms(false)) {
            names.add(alarm.getAlarmName());
        }
        // The download adds the new event but keeps the local unsent alarm and the
        // not-yet-uploaded rename, instead of overwriting them with the server's values.
        assertEquals(Arrays.asList("Run", "Swim later", "Yoga"), names);
    }

    @Test
    public void alarmsAreStoredOnADatabaseUpgradedFromVersion16() {
        useSession(createUser("Olga"));
        // Opens the app's database helper to strip the tables and columns back to the version-16
        // layout.
        SQLiteDatabase db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class).getWritableDatabase();
        db.execSQL("DROP TABLE Groups");   // the tables as version 16 left them
        db.execSQL("DROP TABLE GroupMembers");
        for (String column : new String[]{"groupId", "scheduledDateTime", "playedDateTime", "inAppPurchaseRef", "playImmediately", "played"}) {
            db.execSQL("ALTER TABLE Alarms DROP COLUMN " + column);
        }
        db.execSQL("ALTER TABLE Friends DROP COLUMN numberOfAlarms");
        // Marking the database as version 16 and releasing the helper makes the next open run the
        // upgrade from 16.
        db.setVersion(16);
        OpenHelperManager.releaseHelper();

        DBAlarm alarm = new DBAlarm();
        alarm.setAlarmName("Old");
        alarm.setGroupId(3);
        AlarmEventManager.getInstance().createOrUpdate(alarm);
        // Storing and reading back a group id only works if the upgrade added the Alarms column
        // again.
        assertEquals(Integer.valueOf(3), AlarmEventManager.getInstance().getAlarmByLocalId(alarm.getLocalId()).getGroupId());
    }

    @Test
    public void alarmPlaysOwnToneAndQueuedVeldevexSnoozesThreeTimesAndDismisses() throws Exception {
        LoginSuccessDto me = createUser("Dora");
        LoginSuccessDto friend = createUser("Finn");
        befriend(me, friend);
        useSession(me);
        downloadTones();
        // Three hours from now, wrapping at midnight, so the alarm is scheduled ahead of the
        // current time.
        saveAlarm("Gym", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24, 0);
        DBAlarm alarm = uploaded();

        byte[] roar = clip("roar");
        // Switches to the friend, attaches the friend's tone to this alarm on the server, switches
        // back and downloads it into the alarm's queue.
        queueVeldevex(me, friend, alarm, "Roar", roar);
        byte[] ownTone = ownTone();
        // The own tone and the queued tone are registered as 1000 ms each, and the spacer as 500
        // ms.
        HostAudio audio = new HostAudio(ownTone, roar);

        AlarmNotificationActivity ring = ring(AlarmManager.RTC_WAKEUP);
        // 1000 ms of own tone plus 500 ms of spacer puts the queued tone's start at 1500 ms,
        // inside the 1600 ms idled here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(Arrays.asList(HostAudio.key(ownTone), "spacer", HostAudio.key(roar)), audio.played);
        // Each snooze closes the screen and schedules an ELAPSED_REALTIME_WAKEUP alarm, which ring
        // then fires to reopen it.
        for (int snooze = 1; snooze <= 3; snooze++) {
            assertTrue(ring.findViewById(R.id.snooze_alarm_button).isEnabled());
            ring.findViewById(R.id.snooze_alarm_button).performClick();
            assertTrue(ring.isFinishing());
            ring = ring(AlarmManager.ELAPSED_REALTIME_WAKEUP);
        }
        // After three snoozes the snooze button is disabled.
        assertFalse(ring.findViewById(R.id.snooze_alarm_button).isEnabled());
        ring.findViewById(R.id.dismiss_alarm_button).performClick();
        assertTrue(ring.isFinishing());
        // Dismissing empties the alarm's queue of friends' tones.
        assertTrue(new AlarmToneQueueRepository(ring).getAllForAlarm(alarm.getLocalId()).isEmpty());
        waitFor("the played report", () -> events(me).get(0).getPlayedDateTime() != null);
        // A one-time alarm is left disabled and non-repeating on the server after it has rung.
        waitFor("the one-time alarm off on the server", () -> !events(me).get(0).getEnabled() && !events(me).get(0).getRepeatWeekly());
    }

    @Test
    public void anUnreadableQueuedToneGivesWayToTheOwnToneAndBackEndsTheAlarmWithoutASnooze() throws Exception {
        LoginSuccessDto me = createUser("Ida");
        LoginSuccessDto friend = createUser("Jon");
        befriend(me, friend);
        useSession(me);
        downloadTones();
        saveAlarm("Swim", (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 3) % 24, 0);
        DBAlarmTone hiss = queueVeldevex(me, friend, uploaded(), "Hiss", clip("hiss"));
        // Deletes the queued tone's file, so the ringing screen cannot read it.
        assertTrue(new File(VeldevexApplication.getContext().getFileRoot() + hiss.getFileName()).delete());
        byte[] ownTone = ownTone();
        HostAudio audio = new HostAudio(ownTone);
        // A keyguard lock held by the test, used to observe whether the ringing screen has turned
        // the lock screen off.
        KeyguardManager.KeyguardLock lock = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).newKeyguardLock("test");

        ActivityController<AlarmNotificationActivity> ring = ringing(AlarmManager.RTC_WAKEUP);
        // While the alarm rings, the lock screen is disabled.
        assertFalse(shadowOf(lock).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // The unreadable queued tone is replaced by a second play of the own tone after the
        // spacer.
        assertEquals(Arrays.asList(HostAudio.key(ownTone), "spacer", HostAudio.key(ownTone)), audio.played);
        ring.get().onBackPressed();
        assertTrue(ring.get().isFinishing());
        // Backing out finishes the screen. Driving it through pause, stop and destroy runs the
        // cleanup that brings the lock screen back.
        ring.pause().stop().destroy();
        assertTrue("the lock screen is back", shadowOf(lock).isEnabled());
        // Three minutes is long enough for any pending work to run before the schedule is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // Snoozes are scheduled as ELAPSED_REALTIME_WAKEUP, so finding only RTC_WAKEUP entries
        // shows that the back press set no snooze.
        for (ScheduledAlarm scheduled : shadowOf(alarmManager()).getScheduledAlarms()) {
            assertEquals("no snooze", AlarmManager.RTC_WAKEUP, scheduled.type);
        }
    }

    @Test
    public void friendsBombIsScheduledAndPlaysAsItsOwnAlarm() throws Exception {
        LoginSuccessDto me = createUser("Edda");
        LoginSuccessDto friend = createUser("Gus");
        befriend(me, friend);
        useSession(friend);
        CreditTransactionDto credit = new CreditTransactionDto();
        credit.setAmount(25);
        // The friend is given credit on the server before sending the bomb.
        rest().addCredit(friend.getPartyId(), credit);
        byte[] boom = clip("boom");
        AlarmDto tone = uploadTone(friend, "Boom", boom);
        Calendar fire = Calendar.getInstance();
        fire.add(Calendar.HOUR_OF_DAY, 2);
        AlarmEventDto bomb = new AlarmEventDto();
        bomb.setTargetPersonIds(Collections.singletonList(me.getPartyId()));
        bomb.setAlarmId(tone.getId());
        // Fire time two hours ahead, formatted to the minute, with seconds and milliseconds
        // written as zero.
        bomb.setFireDateTimeStringUTC(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000'Z'").format(fire.getTime()));
        rest().sendVeldevex(friend.getPartyId(), bomb);

        useSession(me);
        AlarmEventManager.getInstance().downloadEvents();
        FriendManager.getInstance().refreshFriends();
        // Both the bomb's tone file and the sender's friend record are needed before the alarm can
        // ring and show who sent it.
        waitFor("the bomb's tone and the friend", () -> downloaded(tone.getId()) && FriendManager.getInstance().getFriend(friend.getPartyId()) != null);
        ScheduledAlarm next = shadowOf(alarmManager()).getScheduledAlarms().get(0);
        // The downloaded bomb is scheduled at its fire time, compared in whole minutes since the
        // epoch.
        assertEquals(fire.getTimeInMillis() / 60000, next.triggerAtTime / 60000);
        HostAudio audio = new HostAudio(boom);

        AlarmNotificationActivity ring = ring(AlarmManager.RTC_WAKEUP);
        // The bomb plays its own tone at once, with no own tone or spacer before it.
        assertEquals(Collections.singletonList(HostAudio.key(boom)), audio.played);
        assertEquals("Gus Tester", text(ring.getWindow().getDecorView(), R.id.notification_message_text));
        // Snooze and dismiss stay disabled while the bomb plays.
        assertFalse(ring.findViewById(R.id.snooze_alarm_button).isEnabled());
        assertFalse(ring.findViewById(R.id.dismiss_alarm_button).isEnabled());
        // Boom is registered as 1000 ms, so after that long playback has ended and the replay
        // button is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, ring.findViewById(R.id.replay_alarm_button).getVisibility());
        // Dismissing now closes the screen, which shows the button has been enabled again.
        ring.findViewById(R.id.dismiss_alarm_button).performClick();
        assertTrue(ring.isFinishing());
        waitFor("the played report", () -> events(me).get(0).getPlayedDateTime() != null);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aSwitchFromALayoutShowsItsTextAtItsDimensSizeOnADenseScreen() {
        Context context = RuntimeEnvironment.getApplication();
        VeldevexSwitch toggle = new VeldevexSwitch(context, Robolectric.buildAttributeSet().build());
        // getDimension already returns pixels for the xhdpi density, so the switch's text size
        // must match it within half a pixel.
        assertEquals(context.getResources().getDimension(R.dimen.font_40pt), toggle.getTextSize(), 0.5f);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The host's audio: MediaPlayer is told each file the app opens by its contents, and the
     * spacer (a raw resource, opened at an offset into the package) by name. Every data source
     * the app sets is logged in order.
     */
    static final class HostAudio {
        /**
         * Data-source keys in the order the app set them, including the spacer.
         */
        final List<String> played = new ArrayList<>();

        HostAudio(byte[]... files) {
            // The transform is static in DataSource, so the newest HostAudio replaces any earlier
            // one and only its list keeps logging.
            DataSource.setFileDescriptorTransform((fd, offset) -> {
                String key;
                try {
                    // A positive offset marks the spacer, which is read from inside the package.
                    // Any other descriptor is read in full and keyed by its bytes.
                    key = offset > 0 ? "spacer" : key(new FileInputStream(fd).readAllBytes());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                played.add(key);
                return key;
            });
            // Every key the app can open needs media info, so the shadow player can prepare and
            // time it: 500 ms for the spacer and 1000 ms for each file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("spacer"), new ShadowMediaPlayer.MediaInfo(500, 0));
            for (byte[] file : files) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key(file)), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }

        static String key(byte[] contents) {
            // The length and the array hash together give equal contents an equal key, whatever
            // file they were read from.
            return "audio " + contents.length + "#" + Arrays.hashCode(contents);
        }
    }

    static byte[] clip(String name) {
        // The bytes only need to differ from name to name, so each clip gets its own key.
        return ("RIFF test clip " + name).getBytes();
    }

    static AlarmDto uploadTone(LoginSuccessDto owner, String name, byte[] contents) throws Exception {
        File file = File.createTempFile("tone", ".wav");
        Files.write(file.toPath(), contents);
        // Uploads synchronously under the owner's party id, with a fixed one-second duration.
        return rest().uploadAlarm(owner.getPartyId(), name, 1f, new TypedFile("audio/wav", file));
    }

    /** As the launcher's preload does: the tone list from the server, and the system tones' files. */
    static void downloadTones() {
        AlarmToneManager.getInstance().downloadAlarmToneList();
        // Waits until at least eight tones of the getAlarmTones(true) kind are stored.
        waitFor("the system tones", () -> AlarmToneManager.getInstance().getAlarmTones(true).size() >= 8);
    }

    static boolean downloaded(int toneId) {
        DBAlarmTone tone = AlarmToneManager.getInstance().getAlarmToneBySystemId(toneId);
        // A tone counts as downloaded once it is stored locally and no longer flagged for
        // download.
        return tone != null && !tone.isRequiresDownload();
    }

    /** The friend sets a veldevex on the alarm; the app downloads it into the alarm's queue. */
    private static DBAlarmTone queueVeldevex(LoginSuccessDto me, LoginSuccessDto friend, DBAlarm alarm, String name, byte[] contents) throws Exception {
        // The tone has to be uploaded under the friend's session.
        useSession(friend);
        AlarmDto friendTone = uploadTone(friend, name, contents);
        AlarmEventDto veldevex = new AlarmEventDto();
        veldevex.setId(alarm.getId());
        veldevex.setAlarmId(friendTone.getId());
        // The update is sent under the alarm owner's party id and sets only the event's id and the
        // friend's tone id.
        rest().updateEvent(me.getPartyId(), veldevex);
        // The session goes back to the owner before the download, so the events fetched are the
        // owner's own.
        useSession(me);
        AlarmEventManager.getInstance().downloadEvents();
        waitFor("the friend's tone", () -> downloaded(friendTone.getId()));
        return AlarmToneManager.getInstance().getAlarmToneBySystemId(friendTone.getId());
    }

    /** The file of system tone 8, the tone a new alarm starts with. */
    private static byte[] ownTone() throws Exception {
        DBAlarmTone own = AlarmToneManager.getInstance().getAlarmToneBySystemId(8);
        return Files.readAllBytes(new File(VeldevexApplication.getContext().getFileRoot() + own.getFileName()).toPath());
    }

    private static List<AlarmEventDto> events(LoginSuccessDto person) {
        return call(cb -> rest().getEvents(person.getPartyId(), cb));
    }

    private static DBAlarm uploaded() {
        // Assumes the user has exactly the alarm just saved, so the first alarm is that one. The
        // wait lasts until it has a server id.
        waitFor("the alarm's upload", () -> AlarmEventManager.getInstance().getUsersAlarms(false).get(0).getId() != null);
        return AlarmEventManager.getInstance().getUsersAlarms(false).get(0);
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static AlarmNotificationActivity ring(int type) {
        return ringing(type).get();
    }

    /** Fires the scheduled alarm of the given type and opens the screen its PendingIntent starts. */
    private static ActivityController<AlarmNotificationActivity> ringing(int type) {
        ScheduledAlarm alarm = null;
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            // Keeps the last alarm of the requested type, so a later snooze entry wins over an
            // earlier one.
            if (a.type == type) alarm = a;
        }
        assertNotNull("an alarm of type " + type, alarm);
        // Firing sends the stored PendingIntent, which starts the ringing screen from the
        // application context.
        shadowOf(alarmManager()).fireAlarm(alarm);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmNotificationActivity.class.getName(), started.getComponent().getClassName());
        // The screen is built from the intent that was actually started, so it receives the alarm
        // id the schedule carried.
        return Robolectric.buildActivity(AlarmNotificationActivity.class, started).setup();
    }

    private static void assertScheduledAt(DBAlarm alarm, int hour, int minute) {
        List<ScheduledAlarm> scheduled = shadowOf(alarmManager()).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        // The saved intent's INTENT_PARAM_ALARM_ID must equal the alarm's local id.
        assertEquals(alarm.getLocalId().intValue(), shadowOf(scheduled.get(0).operation).getSavedIntent().getIntExtra("INTENT_PARAM_ALARM_ID", 0));
        Calendar at = Calendar.getInstance();
        // Hour, minute and weekday are read in the current default zone, which is what the
        // time-zone check depends on.
        at.setTimeInMillis(scheduled.get(0).triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        // The trigger's weekday must be one of the alarm's days, using the same SUNDAY = 1 offset
        // as in DaysOfWeek.values().
        assertTrue(alarm.getDays().contains(DaysOfWeek.values()[at.get(Calendar.DAY_OF_WEEK) - 1]));
        // The trigger must lie in the future, so a time earlier today has moved on to a later day.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
    }

    /** Saves a one-time alarm with snooze and play-my-veldevex on, through the alarm screen. */
    private static void saveAlarm(String label, int hour, int minute) {
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        fill(screen, label, hour, minute);
        screen.findViewById(R.id.save_alarm_button).performClick();
        // The latest toast is the failure message, which explains why the screen did not close.
        assertTrue(ShadowToast.getTextOfLatestToast(), screen.isFinishing());
    }

    private static void fill(AlarmActivity screen, String label, int hour, int minute) {
        TimePicker picker = screen.findViewById(R.id.time_picker);
        picker.setCurrentHour(hour);
        // Hour and minute are set on the picker directly, with no dialog.
        picker.setCurrentMinute(minute);
        screen.findViewById(R.id.label_alarm_settings_row).performClick();
        typeInDialog(R.id.alarm_label_text, label);
        // The snooze checkbox is clicked once, which turns it on for a new alarm.
        // alarmIsCreatedEditedRefusedOnAClashAndDeletedOnTheServer confirms this with isSnooze().
        row(screen, R.id.snooze_alarm_settings_row).findViewById(R.id.alarm_settings_checkbox).performClick();
        // The play-my checkbox is toggled the same way, which turns it on for a new alarm.
        row(screen, R.id.play_my_veldevex_alarm_settings_row).findViewById(R.id.alarm_settings_checkbox).performClick();
    }

    private static void repeatOn(AlarmActivity screen, DaysOfWeek... days) {
        screen.findViewById(R.id.repeat_alarm_settings_row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (DaysOfWeek day : days) {
            ((LinearLayout) shadowOf(dialog).getView()).getChildAt(day.ordinal()).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, so the row shows the chosen days before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void typeInDialog(int fieldId, String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(fieldId)).setText(text);
        // Confirms the dialog. The main looper then runs whatever the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlarmSettingsRow row(AlarmActivity screen, int id) {
        return screen.findViewById(id);
    }

    static String text(View row, int id) {
        // Reads a text view inside a row or window as a plain string.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
