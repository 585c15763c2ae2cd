/*
 * Shows the members of one group and lets the user change them in two ways. In view mode a long
 * press marks a row for deletion and the row's button removes that one friend. In edit mode the
 * same FriendAdapter is refilled with all approved friends, current members preselected, and
 * saving diffs the selection against the group: one remove call per dropped id and a single add
 * call for all new ids. deleteCount is shared between saveGroupMembers and the removal handlers so
 * that a batch of removals reloads the group once.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.FriendshipStatus;
import com.veldevex.androidapp.business.events.GroupsUpdatedEvent;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.business.orm.daos.DBGroup;
import com.veldevex.androidapp.components.adapters.FriendAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GroupMembersActivity extends VeldevexSlidingActivity implements View.OnClickListener {

    private ListView friendsListView;
    private List<DBFriend> groupMembers;
    private FriendAdapter friendAdapter;
    /**
     * Decides what a tap and a long press on a row do, and which header button is shown.
     */
    private Boolean editMode = false;
    private DBGroup dbGroup;
    /**
     * Only set from the intent when the id is above 0; every REST call and loadGroup read it.
     */
    private Long groupId;
    /**
     * Pending removals of the current batch; stays 0 for single removals from a row button.
     */
    private Integer deleteCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);
    }

    /**
     * Everything runs again on each resume: listeners are rebound, edit mode is left and its
     * selection cleared, and the group is fetched from the network.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_group_members);
        setEditMode(false);
        configureHeaderLeftButtonBack();
        initData();
    }

    @Override
    public void onClick(View v) {
        // The row's delete button carries the friend id as an Integer tag; this removal runs
        // outside a batch.
        if (v instanceof ImageButton) {
            Integer friendId = (Integer) v.getTag();
            removeFriendFromGroup(friendId);
        }
    }

    /**
     * Passes false, so an update notice reloads the group without a further network fetch.
     */
    public void onEventMainThread(GroupsUpdatedEvent groupsUpdatedEvent) {
        loadGroup(false);
    }

    private void setupUI() {
        friendsListView = (ListView) findViewById(R.id.friends_list_view);
    }

    private void setupViewBinding() {
        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In edit mode a tap toggles selection by item id. Otherwise tapping the row
                // already marked for delete unmarks it, and tapping any other row opens that
                // friend.
                if (editMode) {
                    friendAdapter.toggleSelected((int) id);
                } else {
                    Integer deleteId = friendAdapter.getDeleteId();
                    if (deleteId != null && deleteId.equals((int) id)) {
                        friendAdapter.toggleDeleteId((int) id);
                    } else {
                        gotoFriend(id);
                    }
                }
            }
        });

        friendsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view,
                                           int pos, long id) {
                boolean handled = false;
                // Returns false in edit mode so the long press isn't consumed.
                if (!editMode) {
                    friendAdapter.toggleDeleteId((int) id);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Clears any delete mark before the adapter is switched to the friends list. setEditMode(true)
     * doesn't clear selection, so the preselection made by loadAllFriends survives.
     */
    private void handleEditGroupMembers() {
        if (friendAdapter != null) {
            friendAdapter.setmDeleteId(null);
        }
        loadAllFriends(false);
        setEditMode(true);
    }

    private void setEditMode(Boolean editMode) {
        this.editMode = editMode;
        // Null check is needed because the first call, from onResume, comes before loadGroup has
        // created the adapter.
        if (editMode) {
            configureHeaderRightButton(R.drawable.st_bg_header_tick_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveGroupMembers();
                }
            });
        } else {
            if (friendAdapter != null) {
                friendAdapter.clearSelected();
            }
            configureHeaderRightButton(R.drawable.st_bg_header_plus_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleEditGroupMembers();
                }
            });
        }
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent.hasExtra("INTENT_PARAM_GROUP_ID")) {
            // A missing id reads as 0, and 0 or below loads nothing, leaving the list without an
            // adapter.
            Long id = intent.getLongExtra("INTENT_PARAM_GROUP_ID", 0L);
            if (id > 0) {
                this.groupId = id;
                loadGroup(true);
            }
        }
    }

    private void loadGroup(Boolean updateFromNetwork) {
        dbGroup = GroupManager.getInstance().getGroup(groupId, updateFromNetwork);
        // Sorts the returned member list in place by DBFriend's natural order before it is shown.
        Collections.sort(dbGroup.getGroupMembers());
        if (friendAdapter == null) {
            friendAdapter = new FriendAdapter(this, 0, dbGroup.getGroupMembers(), true);
            friendsListView.setAdapter(friendAdapter);
        } else {
            friendAdapter.setData(dbGroup.getGroupMembers());
        }
    }

    private void loadAllFriends(Boolean updateFromNetwork) {
        List<DBFriend> allFriends = FriendManager.getInstance().getFriends(updateFromNetwork);
        List<DBFriend> approvedFriends = new ArrayList<DBFriend>();
        for (DBFriend friend : allFriends) {
            // Status is stored as a string and compared with the enum's name.
            if (FriendshipStatus.APPROVED.toString().equals(friend.getFriendshipStatus())) {
                approvedFriends.add(friend);
            }
        }
        if (friendAdapter == null) {
            friendAdapter = new FriendAdapter(this, 0, approvedFriends, false);
            friendsListView.setAdapter(friendAdapter);
        } else {
            friendAdapter.setData(approvedFriends);
        }
        // Loops over all friends, not just approved ones, so a member who isn't approved is still
        // marked selected though not listed, and saveGroupMembers then keeps them in the group.
        // Needs dbGroup already loaded.
        for (DBFriend dbFriend : allFriends) {
            if (dbGroup.getGroupMemberIds().contains(dbFriend.getId())) {
                friendAdapter.setSelected(dbFriend.getId(), true);
            }
        }
    }

    /**
     * Example: members {1,2,3}, selection {2,3,4} gives deleteIds [1] (deleteCount 1, one remove
     * call) and createIds [4] (one add call).
     */
    private void saveGroupMembers() {
        Set<Integer> selectedIds = friendAdapter.getSelected();
        List<Integer> deleteIds = new ArrayList<Integer>();
        List<Integer> createIds = new ArrayList<Integer>();
        for (Integer currentMemberId : dbGroup.getGroupMemberIds()) {
            if (!selectedIds.contains(currentMemberId)) {
                deleteIds.add(currentMemberId);
            }
        }
        // Set before any removal is sent so each answer counts down from the batch size.
        deleteCount = deleteIds.size();
        for (Integer deleteId : deleteIds) {
            removeFriendFromGroup(deleteId);
        }
        for (Integer selectedMemberId : selectedIds) {
            if (!dbGroup.getGroupMemberIds().contains(selectedMemberId)) {
                createIds.add(selectedMemberId);
            }
        }
        if (createIds.size() > 0) {
            addFriendToGroup(createIds);
        }
        // Runs before the network answers arrive, so the list first shows local data; the success
        // and failure handlers reload from the network afterwards.
        loadGroup(false);
        setEditMode(false);
    }

    private void removeFriendFromGroup(final Integer friendId) {
        // The user id is read when the call is built; groupId is read from the field when makeCall
        // runs.
        final int userId = SessionManager.getInstance().getUserId();
        RunnableCallback<List<ContactDto>> removeFriendFromGroupCallback = new RunnableCallback<List<ContactDto>>() {
            @Override
            public void success(List<ContactDto> groupMembers, Response response) {
                handleRemoveFriendFromGroupSuccess(groupMembers);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleRemoveFriendFromGroupFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<List<ContactDto>> wrapperCallback) {
                VeldevexApplication
                        .getContext()
                        .getRestService()
                        .removeFriendToGroup(userId, groupId.intValue(), friendId,
                                wrapperCallback);
            }
        };
        VeldevexApplication.callRestService(removeFriendFromGroupCallback);
    }

    private void handleRemoveFriendFromGroupSuccess(List<ContactDto> groupMembers) {
        // With 3 removals, only the third answer reloads; a failure counts down too. A single
        // removal from a row button takes the count from 0 to -1 and still reloads.
        deleteCount--;
        // reload only once all pending removals have completed
        if (deleteCount <= 0) {
            loadGroup(true);
        }
    }

    /**
     * Toasts, then counts down exactly as success does, so a failed removal still lets the batch
     * finish with a reload.
     */
    private void handleRemoveFriendFromGroupFailure(RetrofitError retrofitError) {
        Toast.makeText(this, "Unable to remove the member at this time.", Toast.LENGTH_LONG).show();
        deleteCount--;
        if (deleteCount <= 0) {
            loadGroup(true);
        }
    }

    private void addFriendToGroup(final List<Integer> friendIds) {
        final Integer userId = SessionManager.getInstance().getUserId();
        // Nothing is sent unless the group id is positive.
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
                    VeldevexApplication
                            .getContext()
                            .getRestService()
                            .addFriendToGroup(userId, groupId.intValue(), friendIds,
                                    wrapperCallback);
                }
            };
            VeldevexApplication.callRestService(addFriendToGroupCallback);
        }
    }

    private void handleAddFriendToGroupSuccess(List<ContactDto> groupMembers) {
        loadGroup(true);
    }

    /**
     * No reload here, so the list keeps what loadGroup(false) showed after saving.
     */
    private void handleAddFriendToGroupFailure(RetrofitError retrofitError) {
        Toast.makeText(this, "Unable to add the members at this time.", Toast.LENGTH_LONG).show();
    }

    private void gotoFriend(long id) {
        Intent intent = new Intent(this, FriendActivity.class);
        // The list item id is sent as the friend id.
        intent.putExtra("INTENT_PARAM_FRIEND_ID", id);
        startActivity(intent);
    }
}
