/*
 * Home screen listing the user's timeline, with buttons for adding friends, sending, recording and
 * the tutorial, and rows that open a friend's page. Views and listeners are rebuilt in onResume,
 * which also loads the timeline with a network update; a TimelineUpdatedEvent reloads it without
 * one. The list adapter is created on the first load and is fed new data afterwards. A guide panel
 * shows while the timeline is short.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.events.TimelineUpdatedEvent;
import com.veldevex.androidapp.business.managers.TimelineManager;
import com.veldevex.androidapp.business.orm.daos.DBTimeline;
import com.veldevex.androidapp.components.adapters.TimelineListAdapter;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

import java.util.List;

public class MainActivity extends VeldevexSlidingActivity {

    private static final String TAG = "Veldevex-MainActivity";

    private ListView timelineListView;
    private LinearLayout guideLayout;
    private Button addFriendsButton;
    private Button sendVeldevexButton;
    private Button recordVeldevexButton;
    private Button tutorialButton;

    private TimelineListAdapter timelineListAdapter;
    private List<DBTimeline> timelineEvents;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Clears the timeline badge once per creation, not on each resume.
        TimelineManager.getInstance().resetBadgeCount();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are looked up and listeners set again on every resume. setupUI must come first,
        // because setupViewBinding and loadDBTimeline use the views it finds.
        setupUI();
        setupViewBinding();

        setHeading(R.string.title_activity_main);
        loadDBTimeline(true);
    }

    @Override
    public void onEventMainThread(TimelineUpdatedEvent event) {
        super.onEventMainThread(event);
        loadDBTimeline(false);
    }

    private void setupUI() {
        timelineListView = (ListView) findViewById(R.id.timeline_list_view);
        guideLayout = (LinearLayout) findViewById(R.id.guide_layout);

        addFriendsButton = (Button) findViewById(R.id.add_friends_button);
        sendVeldevexButton = (Button) findViewById(R.id.send_veldevex_button);
        recordVeldevexButton = (Button) findViewById(R.id.record_veldevex_button);
        tutorialButton = (Button) findViewById(R.id.tutorial_button);
    }

    private void setupViewBinding() {

        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoAddFriends();
            }
        });

        sendVeldevexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoSendVeldevex();
            }
        });

        recordVeldevexButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoRecordVeldevex();
            }
        });

        tutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoTutorial();
            }
        });

        // The clicked row's friend id is widened to a long and put under INTENT_PARAM_FRIEND_ID as
        // a long extra.
        timelineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoFriend(timelineListAdapter.getItem(position).getFriendId());
            }
        });

        configureHeaderLeftButtonMenu();
        configureHeaderRightButton(null);
    }

    private void loadDBTimeline(Boolean updateFromNetwork) {

        timelineEvents = TimelineManager.getInstance().getTimeline(updateFromNetwork);

        // The guide shows for up to two entries: with 2 events it is VISIBLE, with 3 it is GONE.
        if (timelineEvents.size() <= 2) {
            guideLayout.setVisibility(View.VISIBLE);
        } else {
            guideLayout.setVisibility(View.GONE);
        }

        // The adapter is kept in this field across resumes, so later loads replace its data
        // instead of attaching a new adapter to the list.
        if (timelineListAdapter == null) {
            timelineListAdapter = new TimelineListAdapter(this, 0, timelineEvents);
            timelineListView.setAdapter(timelineListAdapter);
        } else {
            timelineListAdapter.setData(timelineEvents);
        }
    }

    private void gotoFriend(long friendId) {
        Intent intent = new Intent(this, FriendActivity.class);
        intent.putExtra("INTENT_PARAM_FRIEND_ID", friendId);
        startActivity(intent);
    }

    private void gotoAddFriends() {
        Intent intent = new Intent(this, AddFriendSelectionActivity.class);
        startActivity(intent);
    }

    private void gotoSendVeldevex() {
        Intent intent = new Intent(this, SendVeldevexActivity.class);
        startActivity(intent);
    }

    private void gotoRecordVeldevex() {
        Intent intent = new Intent(this, NewAlarmToneActivity.class);
        startActivity(intent);
    }

    private void gotoTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
    }


}
