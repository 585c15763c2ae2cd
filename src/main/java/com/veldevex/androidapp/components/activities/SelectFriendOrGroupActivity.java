/*
 * Lets the user pick a confirmed friend or a group, and intent extras decide whether it shows
 * friends, groups, or both behind a two-button switch. Every onResume looks up the views, binds
 * listeners and then loads data with the network flag set. The update-event handlers reload with
 * that flag cleared. Tapping a friend opens SelectFriendAlarmsActivity and tapping a group opens
 * SelectGroupMembersActivity, each with the row's id and name and without history. Both list
 * adapters are created on the first load and refilled on later loads.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.FriendshipStatus;
import com.veldevex.androidapp.business.events.FriendListUpdatedEvent;
import com.veldevex.androidapp.business.events.GroupsUpdatedEvent;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.business.orm.daos.DBGroup;
import com.veldevex.androidapp.components.adapters.FriendAdapter;
import com.veldevex.androidapp.components.adapters.GroupListAdapter;
import com.veldevex.androidapp.components.widgets.VeldevexButton;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectFriendOrGroupActivity extends VeldevexSlidingActivity {
	
	private ListView groupsListView;
	private ListView friendsListView;
	private List<DBGroup> groups;
	private List<DBFriend> friends;
	private FriendAdapter friendsAdapter;
	private GroupListAdapter groupListAdapter;
	private VeldevexButton friendsButton;
	private VeldevexButton groupsButton;
	private RelativeLayout switchLayout;
	/**
	 * Set from intent extras in initData; getBooleanExtra returns a primitive, so neither is null
	 * once initData has run.
	 */
	private Boolean showFriends;
	private Boolean showGroups;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_friend_or_group);
	}
	
	/**
	 * The order matters: setupViewBinding and initData dereference the views that setupUI looks
	 * up. Because this runs on every resume, listeners are rebound and both loads request a
	 * network update each time the screen returns.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        
        setupUI();
        setupViewBinding();
        initData();
    }

	@Override
	public void onEventMainThread(FriendListUpdatedEvent friendListUpdatedEvent) {
		// false keeps this reload from asking FriendManager for another network update.
		loadFriends(false);
	}

	/**
	 * Rebuilds the groups list from local data once the network refresh has landed.
	 */
	public void onEventMainThread(GroupsUpdatedEvent groupsUpdatedEvent) {
		loadGroups(false);
	}

	private void setupUI() {
		groupsListView = (ListView) findViewById(R.id.groups_list_view);
		friendsListView = (ListView) findViewById(R.id.friends_list_view);
		friendsButton = (VeldevexButton) findViewById(R.id.friends_button);
		groupsButton = (VeldevexButton) findViewById(R.id.groups_button);
		switchLayout = (RelativeLayout) findViewById(R.id.switch_layout);
	}

	private void setupViewBinding() {		
		configureHeaderLeftButtonBack();
		configureHeaderRightButton(null);
		
		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id comes from the adapter's item id for the tapped row, and the name is
				// looked up by position.
				handleFriendSelected(id, friendsAdapter.getFriendName(position));
			}			
		});
		
		groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleGroupSelected(id, groupListAdapter.getGroupName(position));
			}			
		});
		
		friendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleSwitchClicked(true);
			}
		});
		
		groupsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleSwitchClicked(false);
			}
		});
	}

	/**
	 * true shows the friends list, false shows the groups list. The active button gets white text
	 * and a filled background, and the other gets red text and a clear background.
	 */
	private void handleSwitchClicked(Boolean selectFirstItem) {
		if (selectFirstItem) {
			friendsListView.setVisibility(View.VISIBLE);
			friendsButton.setTextColor(getResources().getColor(R.color.white));
			friendsButton.setBackgroundResource(R.drawable.rounded_rect_left_fill);
			groupsListView.setVisibility(View.GONE);
			groupsButton.setTextColor(getResources().getColor(R.color.veldevex_red));
			groupsButton.setBackgroundResource(R.drawable.rounded_rect_right_clear);
		} else {
			friendsListView.setVisibility(View.GONE);
			friendsButton.setTextColor(getResources().getColor(R.color.veldevex_red));
			friendsButton.setBackgroundResource(R.drawable.rounded_rect_left_clear);
			groupsListView.setVisibility(View.VISIBLE);
			groupsButton.setTextColor(getResources().getColor(R.color.white));
			groupsButton.setBackgroundResource(R.drawable.rounded_rect_right_fill);			
		}
	}

	/**
	 * The unfiltered manager result goes through processfriends, so only approved friends reach
	 * the adapter.
	 */
	private void loadFriends(Boolean updateFromNetwork) {
		List<DBFriend> friends = FriendManager.getInstance().getFriends(updateFromNetwork);
		processfriends(friends);
	}
	
	private void loadGroups(Boolean updateFromNetwork) {
		List<DBGroup> groups = GroupManager.getInstance().getGroups(updateFromNetwork);
		
		// The adapter is created once and attached to the ListView; later loads only swap its data
		// through setData.
		if (groupListAdapter == null) {
			groupListAdapter = new GroupListAdapter(this, 0, groups, false, false);
			groupsListView.setAdapter(groupListAdapter);
		} else {
			groupListAdapter.setData(groups);
		}
	}
	
	/**
	 * Rebuilds the friends field on each call with only the entries whose stored status string
	 * equals APPROVED. For example, one approved friend plus one friend with any other status
	 * gives one row. equals is called on the constant, so a null status is skipped rather than
	 * throwing.
	 */
	private void processfriends(List<DBFriend> allFriends) {
		friends = new ArrayList<DBFriend>();
		for (DBFriend f : allFriends) {
			if (FriendshipStatus.APPROVED.toString().equals(f.getFriendshipStatus())) { // only populate with confirmed friends
				friends.add(f);
			}
		}
		
		if (friendsAdapter == null) {
			friendsAdapter = new FriendAdapter(this, 0, friends, false, true);
			friendsListView.setAdapter(friendsAdapter);
		} else {
			// The existing adapter is cleared and refilled instead of being replaced, so the
			// ListView keeps the same adapter.
			friendsAdapter.clear();
            friendsAdapter.addAll(friends);
		}
	}
	
	/**
	 * There are three cases. Friends only loads and shows the friends list. Groups only loads and
	 * shows the groups list. Both flags, or neither flag, loads both lists and shows the switch
	 * with friends visible first. For example, an intent with no extras reads false and false and
	 * falls into the third case.
	 */
	private void initData() {
		Intent intent = getIntent();		
		showFriends = intent.getBooleanExtra("INTENT_PARAM_SHOW_FRIENDS", false);		
		showGroups = intent.getBooleanExtra("INTENT_PARAM_SHOW_GROUPS", false);
		
		if (showFriends && !showGroups) {
			setHeading(R.string.title_activity_select_friend);
			loadFriends(true);
			friendsListView.setVisibility(View.VISIBLE);
		} else if (!showFriends && showGroups) {
			setHeading(R.string.title_activity_select_group);
			loadGroups(true);
			groupsListView.setVisibility(View.VISIBLE);
		} else {
			setHeading(R.string.title_activity_select_friend_or_group);
			loadFriends(true);
			loadGroups(true);
			friendsListView.setVisibility(View.VISIBLE);
			switchLayout.setVisibility(View.VISIBLE);
		} 
	}
	
	private void handleGroupSelected(long id, String groupName) {
		Intent intent = new Intent(this, SelectGroupMembersActivity.class);
		// SelectGroupMembersActivity reads this as a long extra and loads nothing unless it is
		// above zero.
		intent.putExtra("INTENT_PARAM_GROUP_ID", id);
		intent.putExtra("INTENT_PARAM_GROUP_NAME", groupName);
        // With FLAG_ACTIVITY_NO_HISTORY, the started screen is not kept on the back stack once the
        // user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

    private void handleFriendSelected(long id, String friendName) {
        Intent intent = new Intent(this, SelectFriendAlarmsActivity.class);
        // The long row id is cast to int before it is put in the extra.
        intent.putExtra("INTENT_PARAM_FRIEND_ID", (int) id);
        intent.putExtra("INTENT_PARAM_FRIEND_NAME", friendName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
		
	/**
	 * Returns the friend to the calling activity as a RESULT_OK result and closes this screen,
	 * rather than starting another one.
	 */
	private void handleFriendSelectedOld(long id, String friendName) {
		Intent intent = new Intent();
		intent.putExtra("INTENT_PARAM_FRIEND_ID", (int) id);
		intent.putExtra("INTENT_PARAM_FRIEND_NAME", friendName);
		setResult(RESULT_OK, intent);
		finish();
	}
}
