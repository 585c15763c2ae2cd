/*
 * Runs the veldevex flows end to end against the server through the app's activities, building
 * each screen with Robolectric and passing intents and results between them by hand. Sending a
 * bomb goes through recipient choice, time choice, the credit check and in-app billing. Each
 * recipient's app is then opened on an emptied database to check what it downloads and schedules
 * with AlarmManager. Setting a veldevex on a friend's alarm is checked for its cost, its server
 * record and the tones queued on that alarm.
 */
package com.veldevex.androidapp.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.vending.billing.StandInBillingService;
import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.dtos.VeldevexDto;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.daos.DBAlarmToneQueue;
import com.veldevex.androidapp.business.orm.repositories.AlarmToneQueueRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmsRepository;
import com.veldevex.androidapp.components.activities.FriendActivity;
import com.veldevex.androidapp.components.activities.LauncherActivity;
import com.veldevex.androidapp.components.activities.SelectDateTimeActivity;
import com.veldevex.androidapp.components.activities.SelectDateTimeFlowActivity;
import com.veldevex.androidapp.components.activities.SelectFriendAlarmsActivity;
import com.veldevex.androidapp.components.activities.SelectFriendOrGroupActivity;
import com.veldevex.androidapp.components.activities.SelectGroupMembersActivity;
import com.veldevex.androidapp.components.activities.SendVeldevexActivity;
import com.veldevex.androidapp.components.activities.SetVeldevexActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18 to 20: sending a veldevex bomb (with the credit check and in-app billing), setting a
 * veldevex on a friend's alarm, and receiving both on the recipients' devices.
 */
@RunWith(RobolectricTestRunner.class)
public class VeldevexesTest extends AppTestBase {

    /**
     * The application context shared by the helpers that read repositories, files and system
     * services.
     */
    private final Context context = VeldevexApplication.getContext();

    @Before
    public void playAnyRecording() {
        // Every media source reports a 1000 ms duration with no preparation delay, so recorded
        // takes can be played back under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void bombShortOfCreditFailsUnpaidThenAPurchaseSendsItToEveryRecipientsDevice() throws Exception {
        LoginSuccessDto ann = createUser("Ann"), bob = createUser("Bob"), cid = createUser("Cid");
        // Ann, Bob and Cid are made friends. Crew, holding Bob and Cid, is created on the server
        // before the app starts.
        befriend(ann, bob, cid);
        useSession(ann);
        FriendGroupDto crew = new FriendGroupDto();
        crew.setName("Crew");
        crew.setFriendIds(new HashSet<>(Arrays.asList(bob.getPartyId(), cid.getPartyId())));
        call((Callback<RestResponseDto> cb) -> rest().createGroup(ann.getPartyId(), crew, cb));
        // The billing object is registered for the Play billing bind intent, so the app's in-app
        // billing binding reaches it. Its answers then decide whether a purchase goes through.
        StandInBillingService billing = new StandInBillingService(context); // the host's Play billing service
        shadowOf(VeldevexApplication.getContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), billing);
        // Waiting for one group in GroupManager ensures the app's start has loaded Crew before Duo
        // exists.
        openApp(ann, () -> GroupManager.getInstance().getGroups(false).size() == 1);
        FriendGroupDto duo = new FriendGroupDto(); // made on another device after the app's start
        duo.setName("Duo");
        duo.setFriendIds(new HashSet<>(Arrays.asList(bob.getPartyId())));
        call((Callback<RestResponseDto> cb) -> rest().createGroup(ann.getPartyId(), duo, cb));

        // Recipients: the group Crew, all members; the time picked first, then changed to tomorrow 07:30.
        ActivityController<SendVeldevexActivity> send = Robolectric.buildActivity(SendVeldevexActivity.class).setup();
        record(send.get());
        SelectFriendOrGroupActivity pick = next(send, R.id.edit_friend_button, SelectFriendOrGroupActivity.class).get();
        pick.findViewById(R.id.groups_button).performClick();
        ListView groups = pick.findViewById(R.id.groups_list_view);
        // The groups tab can show two rows only by fetching again from the server, since Duo was
        // created after the app loaded.
        waitFor("Duo on the groups tab", () -> groups.getAdapter().getCount() == 2);
        clickRow(pick.findViewById(R.id.groups_list_view), GroupManager.getInstance().getGroups(false).get(0).getId());
        SelectGroupMembersActivity members = next(pick, SelectGroupMembersActivity.class);
        members.findViewById(R.id.header_right_button).performClick();
        // The tick with no member chosen only shows a toast and starts nothing.
        assertEquals("You haven't selected any recipients", ShadowToast.getTextOfLatestToast());
        members.findViewById(R.id.send_group_veldevex_bomb_layout).performClick();
        SelectDateTimeFlowActivity when = next(members, SelectDateTimeFlowActivity.class);
        when.findViewById(R.id.header_right_button).performClick();
        // The date-time screen's next intent is delivered to the existing send screen as a new
        // intent, followed by restart and resume as on returning to it.
        send.newIntent(shadowOf(when).getNextStartedActivity()).restart().resume();
        // With a group chosen, the recipient text shows the multiple-recipients string rather than
        // a name.
        assertEquals(send.get().getString(R.string.multiple_recipients), text(send.get(), R.id.friend_name_text));
        ActivityController<SelectDateTimeActivity> time = next(send, R.id.edit_time_button, SelectDateTimeActivity.class);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) time.get().findViewById(R.id.date_picker)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) time.get().findViewById(R.id.time_picker)).setCurrentHour(7);
        ((TimePicker) time.get().findViewById(R.id.time_picker)).setCurrentMinute(30);
        // The pause and resume check that the picked date and time survive before Done is pressed.
        time.pause().resume();   // the screen went off a moment
        time.get().findViewById(R.id.done_button).performClick();
        assertTrue(time.get().isFinishing());
        // Separately built controllers are not linked, so the time screen's result is passed to
        // the send screen explicitly, with its starting intent and RESULT_OK.
        shadowOf(send.get()).receiveResult(time.getIntent(), Activity.RESULT_OK, shadowOf(time.get()).getResultIntent());
        send.restart().resume();
        assertEquals(new SimpleDateFormat("EEE d MMMM yyyy").format(tomorrow.getTime()), text(send.get(), R.id.date_text));

        // Credit 0 of 40: the stand-in answers unpaid, the purchase fails and nothing is sent.
        send.get().findViewById(R.id.done_recording_button).performClick();
        // With no purchase allowed, the billing answer fails the purchase. The result is a toast,
        // no purchase screen and no event for Bob.
        waitFor("the failed purchase", () -> send.get().getString(R.string.toast_iap_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(send.get()).getLastIntentSenderRequest());
        assertEquals(0, events(bob, ann).size());

        // Allowing the product makes the next Done open a purchase screen, which shows up as an
        // intent sender request.
        billing.allowPurchase("100credits");
        send.get().findViewById(R.id.done_recording_button).performClick();
        waitFor("the purchase screen", () -> shadowOf(send.get()).getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest purchase = shadowOf(send.get()).getLastIntentSenderRequest();
        // The purchase screen's result is fed back with the billing object's last purchase data,
        // after which the send dialog is answered.
        shadowOf(send.get()).callOnActivityResult(purchase.requestCode, Activity.RESULT_OK, billing.getLastPurchaseResult());
        sendFromDialog("Wake up");
        // 60 credits remain once both the purchase and the two-recipient bomb are counted.
        assertEquals(60, (int) call((Callback<Integer> cb) -> rest().getCredit(ann.getPartyId(), cb)));
        String fire = events(cid, ann).get(0).getFireDateTimeStringUTC();
        // The fire time sent for Cid carries the picked 07:30 in its UTC string.
        assertTrue(fire, fire.endsWith("T07:30:00.000Z"));
        send.pause().stop().destroy();

        // With 60 credits left, a bomb to Bob alone for now needs no purchase.
        ActivityController<SendVeldevexActivity> again = Robolectric.buildActivity(SendVeldevexActivity.class).setup();
        record(again.get());
        pick = next(again, R.id.edit_friend_button, SelectFriendOrGroupActivity.class).get();
        clickRow(pick.findViewById(R.id.friends_list_view), bob.getPartyId());
        SelectFriendAlarmsActivity friend = next(pick, SelectFriendAlarmsActivity.class);
        friend.findViewById(R.id.send_veldevex_bomb_button).performClick();
        when = next(friend, SelectDateTimeFlowActivity.class);
        // The tick is pressed without changing the time picker.
        when.findViewById(R.id.header_right_button).performClick();
        again.newIntent(shadowOf(when).getNextStartedActivity()).restart().resume();
        again.get().findViewById(R.id.done_recording_button).performClick();
        waitFor("the send dialog", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog opens without any purchase screen, since the 60 credits cover this bomb.
        assertNull(shadowOf(again.get()).getLastIntentSenderRequest());
        sendFromDialog("Now");
        // The single-recipient bomb spends 25, taking 60 down to 35, and Bob now holds two events.
        assertEquals(35, (int) call((Callback<Integer> cb) -> rest().getCredit(ann.getPartyId(), cb)));
        assertEquals(2, events(bob, ann).size());

        // Each recipient's device downloads its bombs and their tones and schedules them; the one
        // that is due now goes off at once.
        List<DBAlarm> bobs = onOwnDevice(bob, 2);
        // The two alarms are ordered by fire date so that due is the earlier one, the bomb meant
        // to go off at once.
        DBAlarm due = bobs.get(0), later = bobs.get(1);
        if (due.getSingleFireDate().after(later.getSingleFireDate())) {
            due = bobs.get(1);
            later = bobs.get(0);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The due bomb is scheduled as an elapsed-realtime alarm. The later one is scheduled as a
        // wall-clock alarm at its exact fire time in milliseconds.
        waitFor("the due bomb", () -> alarmFor(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP) != null);
        assertEquals(due.getLocalId(), alarmId(alarmFor(alarmManager, AlarmManager.ELAPSED_REALTIME_WAKEUP)));
        assertEquals(later.getLocalId(), alarmId(alarmFor(alarmManager, AlarmManager.RTC_WAKEUP)));
        assertEquals(later.getSingleFireDate().getTime(), alarmFor(alarmManager, AlarmManager.RTC_WAKEUP).getTriggerAtMs());
        // Cid's device is opened after Bob's, with the database deleted again. Its one alarm uses
        // the tone named in the send dialog and holds the wall-clock slot.
        DBAlarm cids = onOwnDevice(cid, 1).get(0);
        assertEquals("Wake up", new AlarmTonesRepository(context).getById(cids.getRingtoneId()).getAlarmToneName());
        assertEquals(cids.getLocalId(), alarmId(alarmFor(alarmManager, AlarmManager.RTC_WAKEUP)));
    }

    @Test
    public void aVeldevexSetOnAFriendsAlarmCostsNoCreditAndIsQueuedOnThatAlarm() throws Exception {
        LoginSuccessDto ann = createUser("Ann"), bob = createUser("Bob"), cid = createUser("Cid");
        // Bob, Ann and Cid are made friends, and Bob's weekly Monday alarm is created on the
        // server under his session.
        befriend(bob, ann, cid);
        useSession(bob);
        AlarmEventDto gym = new AlarmEventDto();
        gym.setAlarmId(1);
        gym.setFireDateTimeStringUTC("2030-01-07T06:45:00.000Z");
        gym.setLabel("Gym");
        gym.setEnabled(true);
        gym.setRepeatWeekly(true);
        gym.setEveryMonday(true);
        int eventId = call((Callback<AlarmEventDto> cb) -> rest().createEvent(bob.getPartyId(), gym, cb)).getId();
        AlarmsRepository alarms = new AlarmsRepository(context);
        // Bob's app runs until the alarm is stored locally under its server id, so a local id for
        // it exists later.
        openApp(bob, () -> alarms.getBySystemId(eventId) != null);

        // Ann, from Bob's friend screen: his alarm, a recording, Send.
        openApp(ann, () -> FriendManager.getInstance().getFriend(bob.getPartyId()) != null);
        Intent toBob = new Intent(context, FriendActivity.class).putExtra("INTENT_PARAM_FRIEND_ID", (long) bob.getPartyId());
        FriendActivity friend = Robolectric.buildActivity(FriendActivity.class, toBob).setup().get();
        ListView bobsAlarms = friend.findViewById(R.id.alarms_list_view);
        waitFor("Bob's alarms", () -> bobsAlarms.getAdapter() != null && bobsAlarms.getAdapter().getCount() == 1);
        // The row is found by its adapter id, which is the server event id.
        clickRow(bobsAlarms, eventId);
        ActivityController<SendVeldevexActivity> send = nextController(friend, SendVeldevexActivity.class);
        // The send screen arrives already addressed to Bob, with his full name shown.
        assertEquals("Bob Tester", text(send.get(), R.id.friend_name_text));
        record(send.get());
        send.get().findViewById(R.id.done_recording_button).performClick();
        sendFromDialog("Rise");
        assertNull(shadowOf(send.get()).getLastIntentSenderRequest());
        // Setting on an existing alarm opens no purchase screen and leaves Ann's credit at 0.
        assertEquals(0, (int) call((Callback<Integer> cb) -> rest().getCredit(ann.getPartyId(), cb)));

        // Then a bomb to Bob from the same screen: it no longer points at his alarm.
        SelectFriendOrGroupActivity pick = next(send, R.id.edit_friend_button, SelectFriendOrGroupActivity.class).get();
        clickRow(pick.findViewById(R.id.friends_list_view), bob.getPartyId());
        SelectFriendAlarmsActivity bobs = next(pick, SelectFriendAlarmsActivity.class);
        bobs.findViewById(R.id.send_veldevex_bomb_button).performClick();
        ActivityController<SelectDateTimeFlowActivity> when = nextController(bobs, SelectDateTimeFlowActivity.class);
        // Twelve hours ahead of now, wrapped within the day: at 9 the hour set is 21, and at 15 it
        // is 3.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        ((TimePicker) when.get().findViewById(R.id.time_picker)).setCurrentHour(hour);
        when.pause().resume();
        when.get().findViewById(R.id.header_right_button).performClick();
        Intent bomb = shadowOf(when.get()).getNextStartedActivity();
        // The chosen hour comes back as an int extra, and -1 would mean the extra was absent.
        assertEquals(hour, bomb.getIntExtra("INTENT_PARAM_HOUR", -1));
        send.newIntent(bomb).restart().resume();
        // The send screen shows the date carried in the intent's serializable extra, so the bomb
        // uses the date-time screen's choice.
        assertEquals(new SimpleDateFormat("EEE d MMMM yyyy").format(bomb.getSerializableExtra("INTENT_PARAM_DATE")), text(send.get(), R.id.date_text));
        send.pause().stop().destroy();

        // Cid, from SetVeldevexActivity started directly.
        useSession(cid);
        // Built straight from an intent naming Bob's alarm by server id, his party id and his
        // name, with no earlier screens.
        Intent toGym = new Intent(context, SetVeldevexActivity.class).putExtra("INTENT_PARAM_ALARM_ID", (long) eventId)
                .putExtra("INTENT_PARAM_FRIEND_ID", (long) bob.getPartyId()).putExtra("INTENT_PARAM_FRIEND_NAME", "Bob Tester");
        SetVeldevexActivity set = Robolectric.buildActivity(SetVeldevexActivity.class, toGym).setup().get();
        record(set, "");   // the microphone gave nothing, and the server refuses the empty file
        set.findViewById(R.id.done_recording_button).performClick();
        // Each Done opens a dialog, and its positive button goes ahead with setting the veldevex.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the refused upload", () -> "Error setting Veldevex".equals(ShadowToast.getTextOfLatestToast()));
        // A refused upload keeps the screen open so another recording can be made.
        assertFalse(set.isFinishing());
        record(set);
        set.findViewById(R.id.done_recording_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the second veldevex", () -> "Veldevex has been set!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(set.isFinishing());

        List<VeldevexDto> triggas = call((Callback<AlarmEventDto> cb) -> rest().getEvent(bob.getPartyId(), eventId, cb)).getTriggas();
        assertEquals(2, triggas.size());
        // The server keeps the two veldevexes on Bob's event in the order they were set: Ann's
        // first, then Cid's.
        assertEquals(Arrays.asList(ann.getPartyId(), cid.getPartyId()), Arrays.asList(triggas.get(0).getSenderId(), triggas.get(1).getSenderId()));

        // Bob's app queues both tones on his alarm.
        AlarmToneQueueRepository queue = new AlarmToneQueueRepository(context);
        int gymId = alarms.getBySystemId(eventId).getLocalId();
        // Bob's app is opened again until both tones are queued on the alarm's local id.
        openApp(bob, () -> queue.getAllForAlarm(gymId).size() == 2);
        List<String> queued = new ArrayList<>();
        // Queue items come back untyped, so each is cast to DBAlarmToneQueue to look up its tone.
        for (Object item : queue.getAllForAlarm(gymId)) {
            DBAlarmTone tone = new AlarmTonesRepository(context).getById(((DBAlarmToneQueue) item).alarmToneId);
            queued.add(tone.getId() + " " + tone.getAlarmToneName());
        }
        // Each queued tone's local id is expected to equal its veldevex's alarm id from the
        // server. Cid's tone is named Temp-Veldevex because no name was typed on his path.
        assertEquals(Arrays.asList(triggas.get(0).getAlarmId() + " Rise", triggas.get(1).getAlarmId() + " Temp-Veldevex"), queued);
    }

    @Test
    public void sendingAsksForARecordingThenATimeAndARecipient() {
        useSession(createUser("Eve"));
        SendVeldevexActivity send = Robolectric.buildActivity(SendVeldevexActivity.class).setup().get();
        // Done with no recording only shows a toast. With a recording it asks for a time, and the
        // time button then asks for a recipient; none of these starts a screen.
        send.findViewById(R.id.done_recording_button).performClick();
        assertEquals("Please record a Veldevex first", ShadowToast.getTextOfLatestToast());
        record(send);
        send.findViewById(R.id.done_recording_button).performClick();
        assertEquals("Please enter a time for the veldevex", ShadowToast.getTextOfLatestToast());
        send.findViewById(R.id.edit_time_button).performClick();
        assertEquals(send.getString(R.string.toast_select_recipient_first), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(send).getNextStartedActivity());

        // A group that is not there: the tick and the send-to-group row ask for a recipient too.
        SelectGroupMembersActivity members = Robolectric.buildActivity(SelectGroupMembersActivity.class,
                new Intent().putExtra("INTENT_PARAM_GROUP_ID", 999999L)).setup().get();
        settle();
        for (int button : new int[]{R.id.header_right_button, R.id.send_group_veldevex_bomb_layout}) {
            // Toasts are cleared each round so the assertion reads the toast from this click
            // alone.
            ShadowToast.reset();
            members.findViewById(button).performClick();
            assertEquals("You haven't selected any recipients", ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(members).getNextStartedActivity());
    }

    // ---------------------------------------------------------------- helpers

    /** The person's events on the server, as they read them; then the session is back's again. */
    private static List<AlarmEventDto> events(LoginSuccessDto person, LoginSuccessDto back) {
        // Events are read under the person's own session. The session is then switched back to the
        // second user so the caller's later screens keep their user.
        useSession(person);
        List<AlarmEventDto> events = call(cb -> rest().getEvents(person.getPartyId(), cb));
        useSession(back);
        return events;
    }

    /** Starts the app with the person's stored session, as the launcher does, until the condition holds. */
    private static void openApp(LoginSuccessDto person, Callable<Boolean> ready) {
        // Building the launcher with a stored session starts the app's loading, and the condition
        // is polled until it holds.
        useSession(person);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        waitFor("the app of " + person.getUsername(), ready);
    }

    /** The person opens the app on a device of their own; answers their alarms once every tone is downloaded. */
    private List<DBAlarm> onOwnDevice(LoginSuccessDto person, int count) throws Exception {
        // Resetting the app and deleting Veldevex.db make the device start empty, so only the
        // person's own downloads fill it.
        resetApp();
        context.deleteDatabase("Veldevex.db");
        AlarmsRepository alarms = new AlarmsRepository(context);
        AlarmTonesRepository tones = new AlarmTonesRepository(context);
        openApp(person, () -> {
            List<DBAlarm> all = alarms.getAll(person.getPartyId());
            for (DBAlarm alarm : all) {
                DBAlarmTone tone = tones.getById(alarm.getRingtoneId());
                // An alarm whose tone still needs download or lacks its file keeps the wait going.
                // Once every tone is present, the wait ends only when exactly count alarms exist.
                if (tone.isRequiresDownload() || !new File(context.getFilesDir(), tone.getFileName()).exists()) {
                    return false;
                }
            }
            return all.size() == count;
        });
        List<DBAlarm> all = alarms.getAll(person.getPartyId());
        for (DBAlarm alarm : all) {
            // Received bombs must all be named Veldevex Bomb and must not be marked as the
            // person's own alarms.
            assertEquals("Veldevex Bomb", alarm.getAlarmName());
            assertFalse(alarm.isMyAlarm());
        }
        return all;
    }

    /**
     * Returns the first scheduled alarm of the given type, or null when none is scheduled.
     */
    private static ScheduledAlarm alarmFor(AlarmManager alarmManager, int type) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.getType() == type) {
                return alarm;
            }
        }
        return null;
    }

    private static Integer alarmId(ScheduledAlarm alarm) {
        // The alarm's PendingIntent keeps the intent it wraps. Its alarm-id extra names the local
        // alarm, and -1 means the extra is missing.
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra("INTENT_PARAM_ALARM_ID", -1);
    }

    /** Holds the record button while the microphone fills the recorder's file, then lets go. */
    private static void record(Activity activity) {
        // Uses a non-empty take by default, so the uploaded file has content.
        record(activity, "a take");
    }

    private static void record(Activity activity, String take) {
        View button = activity.findViewById(R.id.record_alarm_tone_button);
        // The take is written between press and release, so the recorder's file holds it when the
        // button is let go. 500 ms of looper time passes as the hold, matching the up event's
        // time.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        try {
            Files.write(new File(VeldevexApplication.getContext().getFileRoot() + "temprecording.mp4").toPath(), take.getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Names the recording in the send dialog, sends, and waits for the toast that it went. */
    private static void sendFromDialog(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.veldevex_name_text)).setText(name);
        // Toasts are cleared first so an earlier send's toast can't end the wait.
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String sent = dialog.getContext().getString(R.string.toast_veldevex_has_been_sent);
        waitFor("the veldevex sent", () -> ShadowToast.showedToast(sent));
    }

    private static void clickRow(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                // Clicks the row whose adapter id matches, passing a freshly built row view. The
                // test fails when no row has that id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                return;
            }
        }
        fail("no row " + id);
    }

    private static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Takes the next started intent, checks that it targets the expected class, and builds
        // that screen through setup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Clicks the button and leaves the screen for the one it starts. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, int button, Class<T> type) {
        from.get().findViewById(button).performClick();
        // The source screen is paused and stopped as leaving it would, so it can be restarted
        // later when an intent comes back to it.
        from.pause().stop();
        return nextController(from.get(), type);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
