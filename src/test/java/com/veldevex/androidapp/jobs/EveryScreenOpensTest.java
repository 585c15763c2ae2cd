/*
 * Launches each activity in the components.activities package that the package manager lists for
 * the app, after seeding the stub server and local store with a friendship, a group holding that
 * friend and a local alarm, so screens that read ids from their extras find real records. Each
 * launch goes through Robolectric setup, and then the lifecycle stage and the finishing state are
 * checked. Any throwable is turned into a stack-trace string, so one broken screen doesn't stop
 * the rest and every problem is reported together in one assertion. The count of launched classes
 * is then compared with a fixed total.
 */
package com.veldevex.androidapp.jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.vending.billing.StandInBillingService;
import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.components.activities.MatchFieldActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts every activity of components/activities that the manifest declares, logged in against the
 * stub server with a friend, a group and an alarm, each with the extras its callers give.
 */
@RunWith(RobolectricTestRunner.class)
public class EveryScreenOpensTest extends AppTestBase {

    @After
    public void resetMedia() {
        // DataSource keeps its file-descriptor transform in static state, so resetting it after
        // each test keeps the "tone" mapping set below from reaching later tests in the same JVM.
        DataSource.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyDeclaredScreenReachesItsResumedState() throws Exception {
        LoginSuccessDto me = createUser("Una"), val = createUser("Val");
        int friendId = val.getPartyId();
        befriend(me, val);
        FriendGroupDto in = new FriendGroupDto();
        in.setName("Crew");
        in.setFriendIds(new HashSet<>(Collections.singleton(friendId)));
        AppTestBase.<RestResponseDto>call(me, cb -> VeldevexApplication.getContext().getRestService().createGroup(me.getPartyId(), in, cb));
        // Takes index 0 as the group just made, which holds only while Crew is the only group this
        // user has.
        long groupId = GroupsTest.groupsOf(me).get(0).getId();
        GroupsTest.openApp(me, 1, 1);
        // The alarm below takes its ringtone id from the first loaded tone, so the list must be
        // filled first; the condition asks for at least eight entries.
        waitFor("the system tones", () -> AlarmToneManager.getInstance().getAlarmTones(true).size() >= 8);
        DBAlarm alarm = new DBAlarm();
        alarm.setUserId(me.getPartyId());
        alarm.setMyAlarm(true);
        alarm.setAlarmName("Wake");
        alarm.setHour(7);
        alarm.setMinute(0);
        alarm.setRingtoneId(AlarmToneManager.getInstance().getAlarmTones(true).get(0).getLocalId());
        // Saved locally before its local id is read for AlarmNotificationActivity's extras further
        // down.
        AlarmEventManager.getInstance().createOrUpdate(alarm);
        // The host's Play billing (answering unpaid), and a player for whatever file the ring screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                new StandInBillingService(RuntimeEnvironment.getApplication()));
        // Every file descriptor handed to a player maps to the key "tone". The media info
        // registered next gives that key a 1000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can prepare whichever tone file a screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("tone"), new ShadowMediaPlayer.MediaInfo(1000, 0));

        String pkg = VeldevexApplication.getContext().getPackageName();
        List<String> failures = new ArrayList<>();
        int opened = 0;
        // GET_ACTIVITIES fills the activities array from the manifest. Entries outside the
        // components.activities package are skipped and are not counted toward the total.
        for (ActivityInfo info : VeldevexApplication.getContext().getPackageManager()
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities) {
            if (!info.name.startsWith(pkg + ".components.activities.")) continue;
            // Class.forName runs outside the try block, so a declared name with no class on the
            // test classpath fails the whole test rather than being collected as a failure.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            Intent intent = new Intent(VeldevexApplication.getContext(), cls);
            // Gives each screen its extras by simple name; screens not listed start with none. The
            // friend id's type differs per screen: a long for FriendActivity, an int for
            // SelectFriendAlarmsActivity and an int array for SelectDateTimeFlowActivity.
            switch (cls.getSimpleName()) {
                case "FriendActivity": intent.putExtra("INTENT_PARAM_FRIEND_ID", (long) friendId); break;
                case "SelectFriendAlarmsActivity":
                    intent.putExtra("INTENT_PARAM_FRIEND_ID", friendId).putExtra("INTENT_PARAM_FRIEND_NAME", "Val Tester"); break;
                case "SelectDateTimeFlowActivity": intent.putExtra("INTENT_PARAM_FRIEND_IDS", new int[]{friendId}); break;
                case "GroupMembersActivity": intent.putExtra("INTENT_PARAM_GROUP_ID", groupId); break;
                case "SelectGroupMembersActivity":
                    intent.putExtra("INTENT_PARAM_GROUP_ID", groupId).putExtra("INTENT_PARAM_GROUP_NAME", "Crew"); break;
                case "MatchFieldActivity": intent.putExtra("INTENT_PARAM_SEARCH_FIELD", MatchFieldActivity.SearchField.EMAIL); break;
                case "AlarmNotificationActivity":
                    intent.putExtra("INTENT_PARAM_ALARM_ID", alarm.getLocalId()).putExtra("INTENT_PARAM_IS_SNOOZE", false); break;
                default: break;
            }
            try {
                // Empties the queue of started intents, so the finishing check below sees only an
                // intent this screen started and not one left by the previous screen.
                shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
                // setup() runs create, start, post-create, resume and post-resume and makes the
                // window visible, so a screen that survives it is expected to be RESUMED.
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
                if (stage != Stage.RESUMED) failures.add(cls.getSimpleName() + " is " + stage);
                // Finishing during setup is accepted only when the screen handed off by starting
                // another activity; finishing with no started intent is recorded as a failure.
                if (activity.isFinishing() && shadowOf(activity).getNextStartedActivity() == null) {
                    failures.add(cls.getSimpleName() + " closed without opening another screen");
                }
                // Called inside the try block, so a throwable raised while settling is charged to
                // this screen.
                settle();
            } catch (Throwable t) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                failures.add(cls.getSimpleName() + ": " + trace);
            }
            // Counted whether or not the launch failed, so the total checks what is declared,
            // while the failures are reported by the first assertion.
            opened++;
        }
        // Fails with every collected message joined by newlines, and this happens before the count
        // is checked.
        assertTrue(String.join("\n", failures), failures.isEmpty());
        assertEquals("the 32 screens the manifest declares", 32, opened);
    }
}
