/*
 * Base activity that places the app's navigation menu behind the content using the SlidingActivity
 * library, keeps the menu's badges and user details current from EventBus events, and gives
 * subclasses a shared header with left and right buttons. onCreate inflates the menu, looks up its
 * views, wires each entry to navigation through loadActivity, loads badge counts and registers
 * with the bus, which onDestroy undoes. Header views are only looked up in onResume, so the header
 * accessors and configure methods need a resumed activity. The service connection stores the bound
 * service and then calls the onVeldevexServiceConnected hook.
 */
package com.veldevex.androidapp.framework.activities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.events.CreditCheckEvent;
import com.veldevex.androidapp.business.events.FriendListUpdatedEvent;
import com.veldevex.androidapp.business.events.TimelineUpdatedEvent;
import com.veldevex.androidapp.business.events.UserUpdatedEvent;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.managers.CreditManager;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.TimelineManager;
import com.veldevex.androidapp.components.activities.AlarmTonesActivity;
import com.veldevex.androidapp.components.activities.AlarmsActivity;
import com.veldevex.androidapp.components.activities.FriendsActivity;
import com.veldevex.androidapp.components.activities.GroupsActivity;
import com.veldevex.androidapp.components.activities.LauncherActivity;
import com.veldevex.androidapp.components.activities.MainActivity;
import com.veldevex.androidapp.components.activities.SendVeldevexActivity;
import com.veldevex.androidapp.components.activities.SettingsActivity;
import com.veldevex.androidapp.components.services.VeldevexService;
import com.veldevex.androidapp.components.widgets.AvatarWidget;
import com.veldevex.androidapp.framework.Fonts;
import com.veldevex.androidapp.util.basic.ScreenUtils;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;
import de.greenrobot.event.EventBus;

import java.util.List;

public class VeldevexSlidingActivity extends SlidingActivity {

    private static final String TAG = "VeldevexSlidingActivity";

    /**
     * Views from the menu layout given to setBehindContentView; setupUI fills them during
     * onCreate.
     */
    private RelativeLayout userInfoLayout;
    private AvatarWidget userAvatarWidget;
    private TextView userFullnameText;
    private RelativeLayout newVeldevexButton;
    private RelativeLayout timelineButton;
    private RelativeLayout friendsButton;
    private RelativeLayout groupsButton;
    private RelativeLayout alarmsButton;
    private RelativeLayout alarmTonesButton;
    private RelativeLayout settingsButton;
    private RelativeLayout logoutButton;

    /**
     * Badge counters beside the menu entries; setBadge decides their text and visibility.
     */
    private TextView timelineBadgeText;
    private TextView friendsBadgeText;
    private TextView alarmsBadgeText;
    private TextView creditsBadgeText;

    /**
     * Header views from the subclass's content layout; they stay null until onResume runs
     * setupHeaderUI.
     */
    private ImageButton headerLeftButton;
    private ImageButton headerRightButton;
    private TextView headerText;

    /**
     * Service Connection
     */
    private VeldevexService veldevexService;
    /**
     * Starts as true; onServiceConnected sets it to true and onServiceDisconnected to false.
     */
    private Boolean isBound = true;
    /**
     * The cast in onServiceConnected means this connection only works with a service whose binder
     * is a VeldevexService.VeldevexBinder; any other binder throws ClassCastException.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            VeldevexService.VeldevexBinder binder = (VeldevexService.VeldevexBinder) service;
            veldevexService = binder.getService();
            isBound = true;
            Log.i(TAG, "onServiceConnected");

            // Runs after veldevexService is assigned, so subclasses can use the service inside the
            // hook.
            onVeldevexServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            // Only the flag changes here; veldevexService keeps the last service it was given.
            isBound = false;
            Log.i(TAG, "onServiceDisconnected");
        }
    };

    /**
     * Lifecycle Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setupUI finds the menu views by id, so the menu layout must be set first; otherwise
        // those fields would be null and setupViewBinding would throw.
        setBehindContentView(R.layout.main_menu);
        // Leaves 30 dp of content, converted to pixels for this screen, visible beside the open
        // menu.
        getSlidingMenu().setBehindOffset((int) ScreenUtils.convertDpToPixel(30, this));

        setupUI();
        setupViewBinding();

        // Badges are filled from the managers before registering, so they show stored counts at
        // once; events that arrive after registration then overwrite them.
        loadBadgeValues();

        // Registering routes bus events to the onEventMainThread methods on the UI thread. The
        // matching unregister is in onDestroy; without it the bus would keep a reference to the
        // destroyed activity and keep calling into it.
        EventBus.getDefault().register(this);
        Log.i(TAG, "EventBus Registered");

        userFullnameText.setText(SessionManager.getInstance().getFullname());
        userAvatarWidget.setUserId(SessionManager.getInstance().getUserId());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lookup repeats on every resume, so it sees whatever content view the subclass set in
        // its own onCreate.
        setupHeaderUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Closing the menu and restoring the 30 dp offset undoes the zero offset that loadActivity
        // sets before leaving, so the menu looks normal when the user comes back.
        getSlidingMenu().showContent();
        getSlidingMenu().setBehindOffset((int) ScreenUtils.convertDpToPixel(30, this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        Log.i(TAG, "EventBus Unregistered");

    }

    @Override
    public void onBackPressed() {

        // The most recent task comes first in the list. If that task holds a single activity and
        // it is this class, back would leave the app, so the user is asked first; in every other
        // case back behaves as usual.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = am.getRunningTasks(10);
        if ( (runningTaskInfoList.get(0).numActivities == 1) &&
                runningTaskInfoList.get(0).topActivity.getClassName().equals(this.getClass().getName())) {

            Log.i(TAG, "This is last activity in the stack");

            // OK finishes this activity; Cancel dismisses the dialog and changes nothing.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Set dialog properties
            builder.setTitle("Quit Veldevex?");
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // do nothing
                }
            });

            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Instance Methods
     */
    @Override
    public void setContentView(int id) {
        super.setContentView(id);
    }

    @Override
    public void startActivity(Intent intent) {
        // Every plain startActivity call, including those from subclasses and from loadActivity,
        // gets the slide animation.
        startActivity(intent, true);
    }

    private void startActivityNoAnimation(Intent intent) {
        startActivity(intent, false);
    }

    public void startActivity(Intent intent, Boolean animation) {
        // overridePendingTransition must follow the start call to apply to that transition;
        // passing 0, 0 turns the animation off.
        super.startActivity(intent);
        if (animation) {
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Each cast assumes the menu layout declares that id with that view type; a mismatch throws
     * ClassCastException during onCreate.
     */
    private void setupUI() {
        userInfoLayout = (RelativeLayout) findViewById(R.id.slide_menu_user_info_layout);
        newVeldevexButton = (RelativeLayout) findViewById(R.id.slide_menu_new_veldevex_button);
        timelineButton = (RelativeLayout) findViewById(R.id.slide_menu_timeline_button);
        friendsButton = (RelativeLayout) findViewById(R.id.slide_menu_friends_button);
        groupsButton = (RelativeLayout) findViewById(R.id.slide_menu_groups_button);
        alarmsButton = (RelativeLayout) findViewById(R.id.slide_menu_alarms_button);
        alarmTonesButton = (RelativeLayout) findViewById(R.id.slide_menu_alarm_tones_button);
        settingsButton = (RelativeLayout) findViewById(R.id.slide_menu_settings_button);
        logoutButton = (RelativeLayout) findViewById(R.id.slide_menu_logout_button);

        userFullnameText = (TextView) findViewById(R.id.slide_menu_user_full_name);
        userAvatarWidget = (AvatarWidget) findViewById(R.id.slide_menu_avatar);

        timelineBadgeText = (TextView) findViewById(R.id.slide_menu_timeline_badge_text);
        friendsBadgeText = (TextView) findViewById(R.id.slide_menu_friends_badge_text);
        alarmsBadgeText = (TextView) findViewById(R.id.slide_menu_alarms_badge_text);
        creditsBadgeText = (TextView) findViewById(R.id.slide_menu_credits_badge_text);
    }

    private void setupHeaderUI() {
        headerLeftButton = (ImageButton) findViewById(R.id.header_left_button);
        headerRightButton = (ImageButton) findViewById(R.id.header_right_button);
        headerText = (TextView) findViewById(R.id.header_text);
    }

    private void setupViewBinding() {
        newVeldevexButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                gotoNewVeldevex();
            }
        });
        timelineButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Both the stored count and the shown badge are cleared before leaving, so the
                // badge stays empty when this menu is shown again.
                TimelineManager.getInstance().resetBadgeCount();
                setBadge(timelineBadgeText, 0);

                gotoTimeline();
            }
        });
        friendsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Same reset as the timeline entry, applied to the friends count.
                FriendManager.getInstance().resetBadgeCount();
                setBadge(friendsBadgeText, 0);

                gotoFriends();
            }
        });
        groupsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                gotoGroups();
            }
        });
        alarmsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                gotoAlarms();
            }
        });
        alarmTonesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                gotoAlarmTones();
            }
        });
        settingsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                gotoSettings();
            }
        });
        logoutButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                doLogout();
            }
        });
        // Tapping the user's name or avatar area opens settings, the same as the settings entry.
        userInfoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSettings();
            }
        });
    }

    private void setBadge(TextView badge, Integer value) {
        // Standard badges cap at 99 and hide when the count is empty.
        setBadge(badge, value, 99, false);
    }

    private void setCreditBadge(Integer value) {
        // The credit badge caps at 9999 and shows 0 instead of hiding.
        setBadge(creditsBadgeText, value, 9999, true);
    }

    private void setBadge(TextView badge, Integer value, Integer maxValue, Boolean showAlways) {
        // Null and 0 both take the else branch, and only the upper bound is checked. For example,
        // 150 with a maximum of 99 shows 99. A value of 0 without showAlways hides the badge with
        // INVISIBLE, which keeps its space in the layout, and clears the text; with showAlways it
        // shows 0.
        if (value != null && value != 0) {
            badge.setText((value > maxValue ? maxValue : value).toString());
            badge.setVisibility(View.VISIBLE);
        } else {
            if (showAlways) {
                badge.setVisibility(View.VISIBLE);
                badge.setText("0");
            } else {
                badge.setVisibility(View.INVISIBLE);
                badge.setText("");
            }
        }
    }

    private void loadBadgeValues() {
        setBadge(timelineBadgeText, TimelineManager.getInstance().getBadgeCount());
        setBadge(friendsBadgeText, FriendManager.getInstance().getBadgeCount());
        setCreditBadge(CreditManager.getInstance().getCurrentCredits());
        // The alarms badge starts hidden, and nothing else in this class changes it.
        setBadge(alarmsBadgeText, 0);
    }

    /**
     * Event Bus Events
     */

    public void onEventMainThread(TimelineUpdatedEvent timelineUpdatedEvent){
        // The event's count of new timeline entries replaces the badge; a null or zero count hides
        // it.
        setBadge(timelineBadgeText, timelineUpdatedEvent.getNewTimelineEvents());
    }

    public void onEventMainThread(FriendListUpdatedEvent friendListUpdatedEvent) {
        // Only a non-null list updates the badge. Its size becomes the count, so an empty list
        // hides the badge.
        if (friendListUpdatedEvent.getNewApprovedFriendIds() != null)
            setBadge(friendsBadgeText, friendListUpdatedEvent.getNewApprovedFriendIds().size());
    }

    public void onEventMainThread(UserUpdatedEvent userUpdatedEvent) {
        // A user change rereads the name from SessionManager and the credits from CreditManager
        // rather than taking them from the event.
        userFullnameText.setText(SessionManager.getInstance().getFullname());
        setCreditBadge(CreditManager.getInstance().getCurrentCredits());
    }

    public void onEventMainThread(CreditCheckEvent creditCheckEvent) {
    }

    /**
     * Navigation Methods
     */

    public void gotoTimeline() {
        // Timeline starts in a cleared new task, so it becomes the only activity on the stack; the
        // other entries reuse an existing instance instead.
        loadActivity(MainActivity.class, true);
    }

    private void gotoNewVeldevex() {
        loadActivity(SendVeldevexActivity.class, false);
    }

    private void gotoFriends() {
        loadActivity(FriendsActivity.class, false);
    }

    private void gotoGroups() {
        loadActivity(GroupsActivity.class, false);
    }

    private void gotoAlarms() {
        loadActivity(AlarmsActivity.class, false);
    }

    private void gotoAlarmTones() {
        loadActivity(AlarmTonesActivity.class, false);
    }

    private void gotoSettings() {
        loadActivity(SettingsActivity.class, false);
    }

    /**
     * Screens are compared by simple class name, so picking the screen already shown just closes
     * the menu. For example, choosing friends while in FriendsActivity calls showContent and
     * starts nothing.
     */
    private void loadActivity(Class activity, boolean resetTask) {

        String oldActivity = this.getClass().getSimpleName();
        String newActivity = activity.getSimpleName();
        if (!oldActivity.equals(newActivity)) {
            Intent intent = new Intent(this, activity);
            if (resetTask) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // REORDER_TO_FRONT brings an existing instance of the target forward instead of
                // stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            // An offset of 0 lets the menu cover the full width while the next activity slides in;
            // onStop restores the 30 dp offset.
            getSlidingMenu().setBehindOffset(0);
            startActivity(intent);
        } else {
            getSlidingMenu().showContent();
        }
    }

    private void doLogout() {
        // The session is cleared and the pending alarm cancelled before the launcher opens. The
        // launcher starts in a new cleared task, and finish also ends this activity.
        SessionManager.getInstance().logoutUser();
        AlarmEventManager.getInstance().cancelNextAlarm();
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Accessor Methods
     */

    public ImageButton getHeaderLeftButton() {
        // All three header accessors return null until onResume has run setupHeaderUI.
        return headerLeftButton;
    }

    public ImageButton getHeaderRightButton() {
        return headerRightButton;
    }

    public TextView getHeaderText() {
        return headerText;
    }

    public void setHeading(String heading) {
        // A null heading leaves the current text in place; any other heading is upper-cased with
        // the default locale.
        if (heading != null) {
            headerText.setText(heading.toUpperCase());
        }
    }

    public void setHeading(Integer stringId) {
        // The id is unboxed for getString, so a null id throws NullPointerException.
        setHeading(getString(stringId));
    }

    public void configureHeaderLeftButtonMenu() {
        // Menu mode turns on the sliding gesture and makes the left button open the menu when it
        // is closed.
        getSlidingMenu().setEnabled(true);
        configureHeaderLeftButton(R.drawable.st_bg_header_menu_button, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getSlidingMenu().isMenuShowing()) {
                    getSlidingMenu().showMenu();
                }
            }
        });
    }

    public void configureHeaderLeftButtonBack() {
        // Back mode turns off menu sliding and sends the left button to onBackPressed, so the quit
        // dialog still applies on the last screen.
        getSlidingMenu().setEnabled(false);
        configureHeaderLeftButton(R.drawable.st_bg_header_back_button, new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void configureHeaderLeftButton(Integer imageId) {
        configureHeaderLeftButton(imageId, null);
    }

    public void configureHeaderRightButton(Integer imageId) {
        // With no listener, the button keeps whatever listener it had before.
        configureHeaderRightButton(imageId, null);
    }

    public void configureHeaderLeftButton(Integer imageId, OnClickListener onClickListener) {
        configureHeaderButton(this.headerLeftButton, imageId, onClickListener);
    }

    public void configureHeaderRightButton(Integer imageId, OnClickListener onClickListener) {
        configureHeaderButton(this.headerRightButton, imageId, onClickListener);
    }

    private void configureHeaderButton(ImageButton button, Integer imageId, OnClickListener onClickListener) {
        // A null image hides the button with INVISIBLE, which keeps its space; a null listener
        // leaves any earlier listener attached.
        if (imageId != null) {
            button.setVisibility(View.VISIBLE);
            button.setImageResource(imageId);
            if (onClickListener != null) {
                button.setOnClickListener(onClickListener);
            }
        } else {
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Veldevex Service Event Bus
     */

    public void post(Event e) {
        // Posts on the default bus, where every registered subscriber for that event type receives
        // it, then logs the event's class name at verbose level.
        EventBus.getDefault().post(e);
        Log.v(TAG, "EventSent: " + e.getClass().getCanonicalName());
    }

    /**
     * Override to act once the service is bound. The service is available through veldevexService.
     */
    protected void onVeldevexServiceConnected() {
        // Base implementation does nothing
    }

    private void overrideFonts(final Context context, final View v) {
        // Walks the view tree depth first and gives each TextView leaf the heavy face, adding
        // subpixel positioning to its existing paint flags. Each level catches its own exceptions,
        // so a failure inside one subtree ends only that subtree and the parent's loop goes on to
        // its siblings.
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Fonts.getInstance().getHeavy());
                ((TextView) v).setPaintFlags(((TextView) v).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            }
        } catch (Exception e) {
        }
    }
}
