/*
 * Drives the sliding menu through Robolectric. Users and a friendship are made on the server, and
 * MainActivity is built from the intent the launcher starts. Each menu row is then clicked while
 * the badges and started intents are read back. Rows are tested through opened, which pops the
 * next started intent, so each assertion sees only the screen its own click asked for. Back
 * handling depends on what the ActivityManager shadow reports about the task, which taskOf sets
 * before each press, and the last test checks the service's EventBus registration from create to
 * destroy.
 */
package com.veldevex.androidapp.jobs;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.components.activities.AlarmTonesActivity;
import com.veldevex.androidapp.components.activities.AlarmsActivity;
import com.veldevex.androidapp.components.activities.FriendsActivity;
import com.veldevex.androidapp.components.activities.GroupsActivity;
import com.veldevex.androidapp.components.activities.LauncherActivity;
import com.veldevex.androidapp.components.activities.MainActivity;
import com.veldevex.androidapp.components.activities.SelectImageSourceActivity;
import com.veldevex.androidapp.components.activities.SendVeldevexActivity;
import com.veldevex.androidapp.components.activities.SettingsActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.services.VeldevexService;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the sliding menu of every VeldevexSlidingActivity: rows, badges, header buttons and the
 * quit dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingMenuTest extends AppTestBase {

    private static TextView badge(VeldevexSlidingActivity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Clicks the row and returns the class name of the activity it started, or null when it
     * started none. getNextStartedActivity removes the intent it returns, so intents left from
     * earlier clicks never answer for a later row.
     */
    private static String opened(VeldevexSlidingActivity from, int rowId) {
        from.findViewById(rowId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Android's word on the task: how many screens it holds, the given one on top. */
    private static void taskOf(VeldevexSlidingActivity top, int screens) {
        // The task built here becomes the only entry the ActivityManager shadow returns. The
        // screen's back handling therefore sees, for example, two screens with this one on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.numActivities = screens;
        task.topActivity = new ComponentName(top, top.getClass());
        shadowOf((ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void rowsOpenTheirScreensAndBadgesShowNewFriendsTimelineAndCredits() {
        // Ann, Bob and their friendship give Ann one new friend and one timeline entry, and Ann
        // gets 40 credits on the server before the app starts.
        LoginSuccessDto ann = createUser("Ann"), bob = createUser("Bob");
        befriend(bob, ann);
        CreditTransactionDto credit = new CreditTransactionDto();
        credit.setAmount(40);
        AppTestBase.<RestResponseDto>call(cb -> VeldevexApplication.getContext().getRestService().addCredit(ann.getPartyId(), credit, cb));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // MainActivity is built from the intent the launcher started, so it opens as it would
        // after the launcher's session check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        // The friends and timeline badges fill in asynchronously, so they are polled. The credits
        // badge is read at once and still shows 0 although the server holds 40.
        waitFor("the friends badge", () -> "1".equals(badge(main, R.id.slide_menu_friends_badge_text).getText().toString()));
        waitFor("the timeline badge", () -> "1".equals(badge(main, R.id.slide_menu_timeline_badge_text).getText().toString()));
        assertEquals("0", badge(main, R.id.slide_menu_credits_badge_text).getText().toString());
        assertEquals(View.INVISIBLE, main.getHeaderRightButton().getVisibility());

        main.getHeaderLeftButton().performClick();
        assertTrue(main.getSlidingMenu().isMenuShowing());
        // On MainActivity the timeline row starts no activity: it only closes the menu and hides
        // the timeline badge. Opening the friends row hides the friends badge the same way.
        assertNull(opened(main, R.id.slide_menu_timeline_button));
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals(View.INVISIBLE, badge(main, R.id.slide_menu_timeline_badge_text).getVisibility());
        assertEquals(FriendsActivity.class.getName(), opened(main, R.id.slide_menu_friends_button));
        assertEquals(View.INVISIBLE, badge(main, R.id.slide_menu_friends_badge_text).getVisibility());
        assertEquals(SendVeldevexActivity.class.getName(), opened(main, R.id.slide_menu_new_veldevex_button));
        assertEquals(GroupsActivity.class.getName(), opened(main, R.id.slide_menu_groups_button));
        assertEquals(AlarmsActivity.class.getName(), opened(main, R.id.slide_menu_alarms_button));
        assertEquals(AlarmTonesActivity.class.getName(), opened(main, R.id.slide_menu_alarm_tones_button));
        // Both the user-info block and the settings row lead to SettingsActivity. The second
        // intent is kept to build the next screen.
        assertEquals(SettingsActivity.class.getName(), opened(main, R.id.slide_menu_user_info_layout));
        main.findViewById(R.id.slide_menu_settings_button).performClick();
        Intent settingsIntent = shadowOf(main).getNextStartedActivity();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // MainActivity's credits badge reaches 40 only after another sliding screen is built, so
        // the figure is expected to refresh after startup rather than during MainActivity's first
        // setup.
        waitFor("the credits badge", () -> "40".equals(badge(main, R.id.slide_menu_credits_badge_text).getText().toString()));
        settings.findViewById(R.id.slide_menu_timeline_button).performClick();
        Intent timeline = shadowOf(settings).getNextStartedActivity();
        // From a screen other than MainActivity, the timeline row starts MainActivity with exactly
        // these two flags and no others, clearing the task beneath it.
        assertEquals(MainActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, timeline.getFlags());
        AccountTest.preloadDone();
    }

    @Test
    public void backOnTheLastScreenAsksBeforeQuitting() {
        useSession(createUser("Quin"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With two screens in the task, back simply finishes MainActivity and no quit dialog is
        // created.
        taskOf(main, 2);
        main.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(main.isFinishing());

        SelectImageSourceActivity picker = Robolectric.buildActivity(SelectImageSourceActivity.class).setup().get();
        taskOf(picker, 2);
        // The header's left button on SelectImageSourceActivity behaves like back and finishes it
        // in the same two-screen task.
        picker.getHeaderLeftButton().performClick();
        assertTrue(picker.isFinishing());

        MainActivity last = Robolectric.buildActivity(MainActivity.class).setup().get();
        taskOf(last, 1);
        last.onBackPressed();
        // With one screen left, back shows the quit dialog instead and leaves the activity running
        // until the dialog is answered.
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit Veldevex?", shadowOf(quit).getTitle().toString());
        assertFalse(last.isFinishing());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers a button's listener through a message on the main looper, so the
        // looper is idled before finishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last.isFinishing());
    }

    @Test
    public void theScreensServiceIsOnTheEventBusFromCreateToDestroy() {
        ServiceController<VeldevexService> service = Robolectric.buildService(VeldevexService.class).create();
        // The same service instance is checked after create and again after destroy, so
        // registration must be undone in the destroy step.
        assertTrue(EventBus.getDefault().isRegistered(service.get()));
        service.destroy();
        assertFalse(EventBus.getDefault().isRegistered(service.get()));
    }
}
