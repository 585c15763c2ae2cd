/*
 * Lists the user's groups and links to the screens for creating a group and managing its members.
 * Tapping a row opens GroupMembersActivity with the row id; a long press toggles the row's delete
 * mark, and the row's button sends a delete request whose success reloads the list from the
 * network. The plus button in the header opens CreateGroupActivity. The list is fetched from the
 * network on every resume and reloaded locally on GroupsUpdatedEvent.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.events.GroupsUpdatedEvent;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.orm.daos.DBGroup;
import com.veldevex.androidapp.components.adapters.GroupListAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GroupsActivity extends VeldevexSlidingActivity implements View.OnClickListener {
	private ListView groupsListView;
	private List<DBGroup> groups;
	private GroupListAdapter groupListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_groups);
	}

	/**
	 * Listeners are rebound and the groups are fetched from the network on each resume, so changes
	 * made on the members or create screens show up on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupUI();
		setupViewBinding();
		setHeading(R.string.title_activity_groups);
		loadGroups(true);
	}

	@Override
	public void onClick(View v) {
		// The row's delete button carries the group id as an Integer tag.
		if (v instanceof ImageButton) {
			Integer groupId = (Integer) v.getTag();
			deleteGroup(groupId);
		}
	}

	/**
	 * Passes false, so the update notice reloads from local data without a network fetch.
	 */
	public void onEventMainThread(GroupsUpdatedEvent groupsUpdatedEvent) {
		loadGroups(false);
	}

	private void setupUI() {
		groupsListView = (ListView) findViewById(R.id.groups_list_view);
	}

	private void setupViewBinding() {
		configureHeaderLeftButtonMenu();
		configureHeaderRightButton(R.drawable.st_bg_header_plus_button, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				gotoCreateGroup();
			}
		});
		groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoGroupMembers(id);
			}
		});

		groupsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so it doesn't also act as a tap that
				// opens the group.
				groupListAdapter.toggleDeleteId((int)id);
				return true;
			}
		});
	}

	private void loadGroups(Boolean updateFromNetwork) {
		groups = GroupManager.getInstance().getGroups(updateFromNetwork);
		// The adapter is created once and only refilled afterwards.
		if (groupListAdapter == null) {
			groupListAdapter = new GroupListAdapter(this, 0, groups, true, false);
			groupsListView.setAdapter(groupListAdapter);
		} else {
			groupListAdapter.setData(groups);
		}
	}
	private void gotoCreateGroup() {
		Intent intent = new Intent(this, CreateGroupActivity.class);
		startActivity(intent);
	}

	private void gotoGroupMembers(long id) {
		Intent intent = new Intent(this, GroupMembersActivity.class);
		// GroupMembersActivity reads this key with getLongExtra and ignores ids of 0 or below.
		intent.putExtra("INTENT_PARAM_GROUP_ID", id);
		startActivity(intent);
	}

	private void deleteGroup(final Integer groupId) {
		final int userId = SessionManager.getInstance().getUserId();
		RunnableCallback<RestResponseDto> deleteGroupCallback = new RunnableCallback<RestResponseDto>() {
			@Override
			public void success(RestResponseDto restResponseDto, Response response) {
				loadGroups(true);
			}

			// A failed delete leaves the list as it is and shows no message.
			@Override
			public void failure(RetrofitError retrofitError) {
			}

			@Override
			public void makeCall(Callback<RestResponseDto> wrapperCallback) {
				VeldevexApplication
						.getContext()
						.getRestService()
						.deleteGroup(userId, groupId, wrapperCallback);
			}
		};
		VeldevexApplication.callRestService(deleteGroupCallback);
	}
}
