/*
 * Displays one friend's name, avatar, friendship start and alarm list, and lets the user act on
 * that friend. Each onResume rebuilds the view references and listeners. Then initData reads the
 * friend id from the launching intent, fills the header from the local FriendManager record or
 * from the name extra, and starts an asynchronous getEvents request whose success installs a fresh
 * EventDtoListAdapter. Tapping an alarm runs checkFriendAlarm, which may ask for confirmation
 * before gotoFriendAlarm opens SendVeldevexActivity with the alarm's id, date and time. A group
 * selection comes back through onActivityResult to addFriendToGroup, which posts to the REST
 * service; every action relies on the friend id field set by initData.
 */
package com.veldevex.androidapp.components.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.components.adapters.EventDtoListAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.AvatarWidget;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows one friend, identified by the long extra INTENT_PARAM_FRIEND_ID, with that friend's alarms
 * loaded from the REST service. From here the user can set a Veldevex on one alarm, send a Veldevex
 * bomb, add the friend to a group or delete the friend.
 */
public class FriendActivity extends VeldevexSlidingActivity {
    /**
     * Request code that ties the SelectGroupActivity result back to this screen in
     * onActivityResult; any other code, or a result other than RESULT_OK, is ignored.
     */
    private final static int REQUEST_CODE_SELECT_GROUP = 1;

    private Button addFriendToGroupButton;
    private ImageButton sendVeldevexBombButton;
    private TextView friendNameText;
    private TextView friendInfoText;
    private ListView alarmsListView;
    private View sendVeldevexBombLayout;

    private FriendManager friendManager;
    private DBFriend dbFriend;
    private EventDtoListAdapter adapter;
    /**
     * Boxed id of the displayed friend; it stays null until initData sees a positive
     * INTENT_PARAM_FRIEND_ID, and every action that builds a friend id array or a REST call
     * unboxes it.
     */
    private Integer friendId;
    private String friendName;
    private AvatarWidget friendAvatarWidget;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
    }

    @Override
    protected void onResume() {
        // Views are looked up, listeners bound and data loaded on every resume, not once in
        // onCreate. The alarm list is therefore fetched again each time the user comes back, for
        // example from SendVeldevexActivity.
        super.onResume();
        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_friend);
        initData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android calls this just before the onResume that follows the return from
        // SelectGroupActivity, so friendId still holds the value from the previous initData; a
        // cancelled selection adds nothing.
        if (requestCode == REQUEST_CODE_SELECT_GROUP && resultCode == RESULT_OK) {
            addFriendToGroup(data);
        }
    }

    private void setupUI() {
        // Must run before setupViewBinding and initData, which both dereference these fields.
        addFriendToGroupButton = (Button)findViewById(R.id.add_friend_to_group_button);
        sendVeldevexBombButton = (ImageButton)findViewById(R.id.send_veldevex_bomb_button);
        friendNameText = (TextView)findViewById(R.id.friend_name_text);
        friendInfoText = (TextView)findViewById(R.id.friend_info_text);
        alarmsListView = (ListView)findViewById(R.id.alarms_list_view);
        sendVeldevexBombLayout = findViewById(R.id.send_veldevex_bomb_layout);
        friendAvatarWidget = (AvatarWidget)findViewById(R.id.friend_avatar_widget);
    }

    private void setupViewBinding() {
        addFriendToGroupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                handleAddFriendToGroupClicked();
            }
        });

        sendVeldevexBombButton.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                handleSendVeldevexBombClicked();
            }
        });

        // The whole bomb layout and its button start the same flow, so a tap anywhere on that row
        // sends a bomb.
        sendVeldevexBombLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick (View v){
                handleSendVeldevexBombClicked();
            }
        });

        alarmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id is passed as the alarm id, while the position is kept for the
                // adapter's per-row lookups of enabled state, existing Veldevex, date and time.
                checkFriendAlarm(id, position);
            }
        });

        configureHeaderLeftButtonBack();

        // The header's right button deletes the friend after a confirmation dialog.
        configureHeaderRightButton(R.drawable.st_bg_header_delete_button, new View.OnClickListener() {
            public void onClick (View v){
                handleDeleteFriendClicked();
            }
        });
    }

    /**
     * The switched-off warning takes precedence: a disabled alarm that already has a Veldevex shows
     * only that dialog. Both dialogs go on to gotoFriendAlarm only on OK. Rows exist only after
     * handleLoadAlarmsSuccess has set adapter, so adapter is non-null here.
     */
    private void checkFriendAlarm(final long alarmId, final int position) {
        if (!adapter.getIsEnabled(position)) {
            // show warning about an alarm being switched off-----------------
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Alarm Off");
            builder.setMessage("Your friend has switched off this alarm. Triggas will not play until the alarm is switched back on. Proceed?");
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    gotoFriendAlarm(alarmId, position);
                }
            });
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (adapter.getHasExistingVeldevex(position)) {
            // show warning about overwriting an existing veldevex-----------------
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Overwrite Veldevex?");
            builder.setMessage("You have already set a Veldevex for this alarm. Setting a new one will replace the current one. Proceed?");
            builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    gotoFriendAlarm(alarmId, position);
                }
            });
            builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // An enabled alarm with no existing Veldevex opens SendVeldevexActivity without any
            // prompt.
            gotoFriendAlarm(alarmId, position);
        }
    }

    private void gotoFriendAlarm(long alarmId, int position) {
        Intent intent = new Intent(FriendActivity.this, SendVeldevexActivity.class);
        // SendVeldevexActivity takes an array of friend ids even for a single friend, under the same
        // key the bomb flow uses. Unboxing friendId relies on initData having set it.
        int[] friendIds = { friendId };
        intent.putExtra("INTENT_PARAM_ALARM_ID", alarmId);
        // Date and time are read from the adapter by position, so position must index the same
        // adapter that produced alarmId.
        intent.putExtra("INTENT_PARAM_ALARM_DATE", adapter.getEventDate(position));
        intent.putExtra("INTENT_PARAM_ALARM_TIME", adapter.getEventTime(position));
        intent.putExtra("INTENT_PARAM_FRIEND_IDS", friendIds);
        FriendActivity.this.startActivity(intent);
    }

    private void loadAlarms(final int friendId) {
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
                // makeCall issues the getEvents request for the friend id captured by this
                // callback; success and failure forward to the activity's handlers.
                VeldevexApplication.getContext().getRestService().getEvents(friendId, wrapperCallback);
            }
        };

        // Returns without waiting; the list shows nothing new until handleLoadAlarmsSuccess runs.
        VeldevexApplication.callRestService(loadEventsCallback);
    }

    private void handleLoadAlarmsSuccess(List<AlarmEventDto> alarms) {
        // A new adapter replaces the old one on every load, so positions always refer to the
        // latest list.
        adapter = new EventDtoListAdapter(this, 0, EventDtoListAdapter.ownAlarms(alarms));
        alarmsListView.setAdapter(adapter);
    }

    private void handleLoadAlarmsFailure(RetrofitError retrofitError)
    {
        // Failure shows only a toast, and the adapter from any earlier successful load stays in
        // place.
        Toast.makeText(this, "Unable to load the alarms at this time.", Toast.LENGTH_LONG).show();
    }

    private void initData() {
        Intent intent = getIntent();
        // The id arrives as a long extra. A missing extra gives 0, and 0 or a negative value skips
        // all loading, leaving friendId and adapter unset.
        long id = intent.getLongExtra("INTENT_PARAM_FRIEND_ID", 0);

        if (id > 0) {
            // Narrowed to int for FriendManager, the REST service and the avatar widget.
            friendId = (int)id;
            dbFriend = FriendManager.getInstance().getFriend(friendId);
            // With no local record, the name comes from INTENT_PARAM_FRIEND_NAME instead and the
            // friend-since line is not set.
            if (dbFriend != null) {
                friendName = dbFriend.getFullname();
                Long approvalDateMillis = dbFriend.getFriendshipApprovalDate();
                // A null or non-positive approval time leaves friendInfoText as the layout defines
                // it; the pattern MMMM yyyy prints the full month name and a four-digit year in
                // the default locale.
                if (approvalDateMillis != null && approvalDateMillis > 0) {
                    Date approvalDate = new Date(approvalDateMillis);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy");
                    String friendSince =  "Friend since " + dateFormat.format(approvalDate);
                    friendInfoText.setText(friendSince);
                }

            } else {
                friendName = intent.getStringExtra("INTENT_PARAM_FRIEND_NAME");
            }

            friendNameText.setText(friendName);

            // Starts the asynchronous alarm load; the name and avatar are set without waiting for
            // it.
            loadAlarms(friendId);
            friendAvatarWidget.setUserId(friendId);
            Long alarmId = intent.getLongExtra("INTENT_PARAM_ALARM_ID", 0);

            if (alarmId > 0) {
            }
        }
    }

    private void handleAddFriendToGroupClicked() {
        Intent intent = new Intent(this, SelectGroupActivity.class);
        // The chosen group comes back through onActivityResult with REQUEST_CODE_SELECT_GROUP.
        startActivityForResult(intent, REQUEST_CODE_SELECT_GROUP);
    }

    private void handleSendVeldevexBombClicked() {
        Intent intent = new Intent(this, SelectDateTimeFlowActivity.class);
        // Wraps the single friend in the array form that INTENT_PARAM_FRIEND_IDS carries.
        int[] friendIds = { friendId };
        intent.putExtra("INTENT_PARAM_FRIEND_IDS", friendIds);
        // FLAG_ACTIVITY_NO_HISTORY keeps SelectDateTimeFlowActivity off the back stack once the
        // user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        FriendActivity.this.startActivity(intent);
    }

    private void handleDeleteFriendClicked() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Delete Friend?");
        alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // delete this friendship
                int otherUserId = (int) friendId;
                // Deletion is handed to FriendManager and the screen closes at once, without
                // waiting for the outcome of the delete.
                FriendManager.getInstance().deleteFriend(otherUserId);
                FriendActivity.this.finish();
            }
        });
        alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.show();
    }

    private void addFriendToGroup(Intent data) {
        // add this friend to the selected group
        final Integer groupId = (int)data.getLongExtra("INTENT_PARAM_GROUP_ID", 0);
        // The request names the signed-in user, the chosen group and a one-element list holding
        // this friend's id.
        final Integer userId = SessionManager.getInstance().getUserId();
        final List<Integer> friendIds = new ArrayList<Integer>();
        friendIds.add(friendId.intValue());
        if (groupId > 0) {
            RunnableCallback<List<ContactDto>> addFriendToGroupCallback = new RunnableCallback<List<ContactDto>>() {
                @Override
                public void success(List<ContactDto> groupMembers, Response response) {
                    handleAddFriendToGroupSuccess(groupMembers);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    handleAddFriendToGroupFailure(retrofitError);
                }

                @Override
                public void makeCall(Callback<List<ContactDto>> wrapperCallback) {
                    VeldevexApplication.getContext().getRestService().addFriendToGroup(
                            userId, groupId, friendIds, wrapperCallback);
                }
            };

            // Asynchronous; a failure is reported with a toast.
            VeldevexApplication.callRestService(addFriendToGroupCallback);
        }
    }

    private void handleAddFriendToGroupSuccess(List<ContactDto> groupMembers) {

    }

    private void handleAddFriendToGroupFailure(RetrofitError retrofitError) {
        Toast.makeText(this, "Unable to add the friend to the group at this time.", Toast.LENGTH_LONG).show();
    }


}
