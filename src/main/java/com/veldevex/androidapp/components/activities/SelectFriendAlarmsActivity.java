/*
 * Friend profile screen, rebuilt on every resume by initData. initData reads the friend id from
 * the intent and looks the friend up through FriendManager. It fills the name, the "Friend since"
 * line and the avatar, and starts an async REST load of the friend's events. A successful load
 * replaces the list adapter with only the entries kept by EventDtoListAdapter.ownAlarms. Tapping
 * the send button or its layout opens SelectDateTimeFlowActivity, passing any date and time
 * carried in by the intent. Tapping a listed alarm opens SendVeldevexActivity with that alarm's
 * id, date and time. Both paths send the friend as a one-element id array.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.components.adapters.EventDtoListAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.AvatarWidget;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Friend profile showing name, friendship date, avatar and the alarms the friend set for
 * themselves. From here a veldevex can be sent at a newly picked time or at one of the listed
 * alarms.
 */
public class SelectFriendAlarmsActivity extends VeldevexSlidingActivity {

    private Button addFriendToGroupButton;

    private static final int REQUEST_CODE_SELECT_GROUP = 1;

    private ImageButton sendVeldevexBombButton;

    private TextView friendNameText;

    private TextView friendInfoText;

    private ListView alarmsListView;

    /**
     * Null when the friend is not found; the name then comes from the INTENT_PARAM_FRIEND_NAME
     * extra.
     */
    private DBFriend dbFriend;

    private String friendName;

    private Integer friendId;

    private FriendManager friendManager;

    /**
     * Null until the first successful load; gotoFriendAlarm reads row dates and times from it.
     */
    private EventDtoListAdapter adapter;

    private View sendVeldevexBombLayout;

    /**
     * All three stay null unless the launching intent carried INTENT_PARAM_DATE; date being
     * non-null is the signal to preselect.
     */
    private Date date = null;
    private Integer hour = null;
    private Integer minute = null;

    private AvatarWidget friendAvatarWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friend_alarms);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_friend);

        // Called on every resume, so the profile and the alarm list are fetched again each time
        // the screen returns.
        initData();
    }

    private void setupUI() {
        addFriendToGroupButton = (Button) findViewById(R.id.add_friend_to_group_button);
        sendVeldevexBombButton = (ImageButton) findViewById(R.id.send_veldevex_bomb_button);
        friendNameText = (TextView) findViewById(R.id.friend_name_text);
        friendInfoText = (TextView) findViewById(R.id.friend_info_text);
        alarmsListView = (ListView) findViewById(R.id.alarms_list_view);
        sendVeldevexBombLayout = findViewById(R.id.send_veldevex_bomb_layout);
        friendAvatarWidget = (AvatarWidget) findViewById(R.id.friend_avatar_widget);
    }

    private void setupViewBinding() {
        sendVeldevexBombButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVeldevexBomb();
            }
        });
        sendVeldevexBombLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectVeldevexBomb();
            }
        });
        alarmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id reported by the adapter is passed on as the alarm id.
                gotoFriendAlarm(id, position);
            }
        });

        configureHeaderLeftButtonBack();
        configureHeaderRightButton(null);
    }

    private void selectVeldevexBomb() {

        Intent selectDateTime = new Intent(this, SelectDateTimeFlowActivity.class);
        // The one friend is wrapped in an array because the flow's INTENT_PARAM_FRIEND_IDS extra
        // is an int array.
        int [] friendIds = {friendId};
        selectDateTime.putExtra("INTENT_PARAM_FRIEND_IDS", friendIds);
        if (date!=null) {
            selectDateTime.putExtra("INTENT_PARAM_DATE", date);
            selectDateTime.putExtra("INTENT_PARAM_HOUR", hour);
            selectDateTime.putExtra("INTENT_PARAM_MINUTE", minute);
        }
        // NO_HISTORY drops the picker from the back stack once it starts SendVeldevexActivity, so
        // Back from there skips it.
        selectDateTime.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(selectDateTime);
    }

    private void gotoFriendAlarm(long id, int position) {

        Intent sendVeldevexIntent = new Intent(this, SendVeldevexActivity.class);
        int [] friendIds = {friendId};
        sendVeldevexIntent.putExtra("INTENT_PARAM_ALARM_ID", id);
        // The date and time are read from the adapter at the clicked position rather than from the
        // row view.
        sendVeldevexIntent.putExtra("INTENT_PARAM_ALARM_DATE", adapter.getEventDate(position));
        sendVeldevexIntent.putExtra("INTENT_PARAM_ALARM_TIME", adapter.getEventTime(position));
        sendVeldevexIntent.putExtra("INTENT_PARAM_FRIEND_IDS",friendIds);

        // NO_HISTORY keeps this launch off the back stack. REORDER_TO_FRONT reuses an existing
        // SendVeldevexActivity in the task.
        sendVeldevexIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(sendVeldevexIntent);
    }

    private void loadAlarms(final int friendId) {
        // makeCall issues the request with the wrapper callback it is given; success and failure
        // forward to the handlers below.
        RunnableCallback<List<AlarmEventDto>> loadEventsCallback = new RunnableCallback<List<AlarmEventDto>>() {

            @Override
            public void success(List<AlarmEventDto> eventDtos, Response response) {
                handleLoadAlarmsSuccess(eventDtos);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleLoadAlarmsFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<List<AlarmEventDto>> wrapperCallback) {
                VeldevexApplication.getContext().getRestService().getEvents(friendId, wrapperCallback);
            }

        };

        VeldevexApplication.callRestService(loadEventsCallback);
    }

    private void handleLoadAlarmsSuccess(List<AlarmEventDto> alarms) {
        // Each successful load builds a new adapter, so repeated resumes replace the list rather
        // than add to it.
        adapter = new EventDtoListAdapter(
                this,
                0,
                EventDtoListAdapter.ownAlarms(alarms));

        alarmsListView.setAdapter(adapter);
    }

    private void handleLoadAlarmsFailure(RetrofitError retrofitError) {

    }

    private void initData() {
        Intent intent = getIntent();

        // Defaults to 0 when the extra is absent, which skips the whole profile block below.
        friendId = intent.getIntExtra("INTENT_PARAM_FRIEND_ID", 0);
        if (friendId > 0) {
            dbFriend = FriendManager.getInstance().getFriend(friendId);
            if (dbFriend != null) {
                friendName = dbFriend.getFirstName() + " " +dbFriend.getLastName();
                Long friendshipApprovalDate = dbFriend.getFriendshipApprovalDate();
                // Null or non-positive timestamps leave the info text unchanged; otherwise the
                // value is read as milliseconds since the epoch.
                if (friendshipApprovalDate != null && friendshipApprovalDate > 0) {
                    // This local date shadows the field, so the preselect date is not touched
                    // here.
                    Date date = new Date(friendshipApprovalDate);
                    // Formats as the full month name followed by a four-digit year.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");
                    String dateText = "Friend since " + dateFormat.format(date);
                    friendInfoText.setText(dateText);
                }
            }
            else {
                friendName = intent.getStringExtra("INTENT_PARAM_FRIEND_NAME");
            }
            friendNameText.setText(friendName);
            // Passes the same id to the REST events call and to the avatar widget.
            loadAlarms(friendId);
            friendAvatarWidget.setUserId(friendId);
        }

        // Kept so selectVeldevexBomb can preselect this date and time in the picker.
        if (intent.hasExtra("INTENT_PARAM_DATE")) {
            date = (Date) intent.getSerializableExtra("INTENT_PARAM_DATE");
            hour = intent.getIntExtra("INTENT_PARAM_HOUR", 0);
            minute = intent.getIntExtra("INTENT_PARAM_MINUTE", 0);
        }
    }
}
