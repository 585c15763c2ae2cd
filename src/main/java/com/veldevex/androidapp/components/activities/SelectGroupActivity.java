/*
 * Lists the locally stored groups as rows inside a LinearLayout and returns the tapped group's id
 * to the caller as a RESULT_OK result, then finishes. An optional no-group row, shown only when
 * the intent asks for it, returns -1 instead. Each onResume rebinds the views and reloads without
 * the network flag, and a GroupsUpdatedEvent triggers the same reload.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.events.GroupsUpdatedEvent;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.orm.daos.DBGroup;
import com.veldevex.androidapp.components.adapters.GroupListAdapter;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

import java.util.List;

public class SelectGroupActivity extends VeldevexSlidingActivity {
	
	private List<DBGroup> groups;
	private GroupListAdapter groupListAdapter;
	private LinearLayout groupsListView;
    private FrameLayout noGroupLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_group);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        setupUI();
        setupViewBinding();

        // The default is false, so a caller must ask explicitly for the no-group row.
        boolean showNoGroup = getIntent().getBooleanExtra("INTENT_PARAM_SHOW_NO_GROUP", false);
        noGroupLayout.setVisibility(showNoGroup ? View.VISIBLE : View.GONE);

		setHeading(R.string.title_activity_groups);
		configureHeaderLeftButtonBack();
		configureHeaderRightButton(null);

        loadGroups(false);
    }
	
	public void onEventMainThread(GroupsUpdatedEvent groupsUpdatedEvent) {
		loadGroups(false);
	}

	private void setupUI() {
		groupsListView = (LinearLayout) findViewById(R.id.groups_list_view);
        noGroupLayout = (FrameLayout) findViewById(R.id.no_group_layout);

    }

	private void setupViewBinding() {
        noGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no group was chosen
                handleGroupSelected(-1L);
            }
        });
    }

    private void handleGroupSelected(long id) {
        // The id travels back in INTENT_PARAM_GROUP_ID as a long extra.
        Intent intent = new Intent();
        intent.putExtra("INTENT_PARAM_GROUP_ID", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Groups are added as child views of a LinearLayout, so each row gets its own click listener
     * that captures its position. The adapter is created once; every load passes it the new data
     * and rebuilds the rows from it.
     */
    private void loadGroups(Boolean updateFromNetwork) {
		groups = GroupManager.getInstance().getGroups(updateFromNetwork);
		
		if (groupListAdapter == null) {
			groupListAdapter = new GroupListAdapter(this, 0, groups, false, false);
		} else {
			groupListAdapter.setData(groups);
		}
		// Clearing first keeps repeated loads (each resume and each update event) from stacking
		// duplicate rows.
		groupsListView.removeAllViews();
		int adapterCount = groupListAdapter.getCount();
		for (int i = 0; i < adapterCount; i++) {
            // The anonymous listener needs a final copy, because the loop variable changes on
            // every pass.
            final int pos = i;
			// Passing null for convertView and parent asks the adapter for a fresh view for every
			// row.
			View item = groupListAdapter.getView(i, null, null);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The item id is read when the row is clicked, so it reflects the adapter's
					// data at that time.
					handleGroupSelected(groupListAdapter.getItemId(pos));
				}					
			});
			groupsListView.addView(item);
		}
	}
}
