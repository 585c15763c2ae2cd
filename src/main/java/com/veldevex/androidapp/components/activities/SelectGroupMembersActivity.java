/*
 * Shows the members of one group, chosen by the group id intent extra, and lets the user toggle
 * which members to include. The selected friend ids are forwarded to SelectDateTimeFlowActivity.
 * initData loads only when the id is above zero, and loadGroup fills the group name and the friend
 * adapter. A GroupsUpdatedEvent reloads without the network flag once groupId is set. The tick
 * button sends the current selection; the send-group layout first selects every member and then
 * sends.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.events.GroupsUpdatedEvent;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.business.orm.daos.DBGroup;
import com.veldevex.androidapp.components.adapters.FriendAdapter;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectGroupMembersActivity extends VeldevexSlidingActivity {
	
	private ListView friendsListView;
	private TextView groupNameText;
	private RelativeLayout sendGroupVeldevexBombLayout;
	private List<DBFriend> friends;
	private DBGroup dbGroup;
	private FriendAdapter friendAdapter;
	private String groupName;
	/**
	 * This stays null unless initData finds an id above zero, and the event handler checks it
	 * before reloading.
	 */
	private Long groupId;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_select_group_members);
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        
        setupUI();
        setupViewBinding();
        
        setHeading(R.string.title_activity_select_group_members);
        initData();
    }
    
    public void onEventMainThread(GroupsUpdatedEvent groupsUpdatedEvent) {
    	if (groupId != null) {
    		loadGroup(false);
    	}
    }

    private void setupUI()
    {
        // get UI references
    	friendsListView = (ListView) findViewById(R.id.friends_list_view);
        groupNameText = (TextView) findViewById(R.id.group_name_text);
        sendGroupVeldevexBombLayout = (RelativeLayout) findViewById(R.id.send_group_veldevex_bomb_layout);
    }

    private void setupViewBinding()
    {    	
        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selection is keyed by the row's item id cast to int, not by its position.
				// notifyDataSetChanged redraws the rows so the toggled state shows.
				friendAdapter.toggleSelected((int)id);
				friendAdapter.notifyDataSetChanged();
			}
		});
        
        sendGroupVeldevexBombLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleSendGroupVeldevexBomb();
			}
        });
        
        configureHeaderLeftButtonBack();
        
        configureHeaderRightButton(R.drawable.st_bg_header_tick_button, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSelectGroupMembers();
			}
        });
    }    
    
    /**
     * A non-null dbGroup means loadGroup has also created friendAdapter. Each member is marked
     * selected on top of any rows the user already chose.
     */
    private void handleSendGroupVeldevexBomb() {
    	if (dbGroup != null) {
    		for (Integer friendId : dbGroup.getGroupMemberIds()) {
    			friendAdapter.setSelected(friendId, true);
    		}
    	}
    	handleSelectGroupMembers();
    }
    
    /**
     * The Integer set is unboxed into an int[] for the extra, in the set's iteration order. An
     * empty selection, or no group loaded, only shows a toast, and no screen is started.
     */
    private void handleSelectGroupMembers() {
    	// A null adapter means no group was loaded and is treated as an empty selection, so the
    	// user gets a toast.
    	Set<Integer> friendIdsSet = friendAdapter == null ? new HashSet<Integer>() : friendAdapter.getSelected();
    	if (friendIdsSet.size() > 0) {
    		// The Integer set is copied to an array and unboxed. For example, the set {4, 9}
    		// becomes int[]{4, 9}, in the set's iteration order.
    		Integer[] friendIdsTemp = friendIdsSet.toArray(new Integer[friendIdsSet.size()]);
            int[] friendIds = new int[friendIdsTemp.length];
            for (int i = 0; i < friendIdsTemp.length; i++) {
            	friendIds[i] = friendIdsTemp[i];
            }

    		Intent intent = new Intent(this, SelectDateTimeFlowActivity.class);
    		intent.putExtra("INTENT_PARAM_FRIEND_IDS", friendIds);
            intent.putExtra("INTENT_PARAM_FRIEND_NAME", "Multiple Friends");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    		startActivity(intent);
    	} else {
    		Toast.makeText(this, "You haven't selected any recipients", Toast.LENGTH_LONG).show();
    	}
    }
    
	/**
	 * getLongExtra falls back to 0 here. An id of 0 or below, such as -1, leaves groupId null, so
	 * nothing loads and any send attempt only shows the toast.
	 */
	private void initData() {
		Intent intent = getIntent();		
		if (intent.hasExtra("INTENT_PARAM_GROUP_ID")) {
			Long id = intent.getLongExtra("INTENT_PARAM_GROUP_ID", 0L);
			if (id > 0) {
				groupId = id;
				loadGroup(true);
			}
		}
	}
	
	/**
	 * If the manager returns null, the previous name, adapter and selection are left as they were.
	 */
	private void loadGroup(Boolean updateFromNetwork) {
		dbGroup = GroupManager.getInstance().getGroup(groupId, updateFromNetwork);
		
		if (dbGroup != null) {
			groupName = dbGroup.getGroupName();
			groupNameText.setText(groupName);
			if (friendAdapter == null) {
				// The adapter is created and attached once; later reloads pass it the fresh member
				// list through setData.
				friendAdapter = new FriendAdapter(this, 0, dbGroup.getGroupMembers(), false);
				friendsListView.setAdapter(friendAdapter);			
			} else {
				friendAdapter.setData(dbGroup.getGroupMembers());
			}
		}
	}
}
