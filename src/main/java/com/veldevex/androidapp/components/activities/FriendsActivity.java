/*
 * Lists the signed-in user's friendships, split into approved friends and incoming friend
 * requests, in two list views that a pair of segment buttons switches between. Each onResume
 * rebinds the views and calls loadFriends. That method asks FriendManager for the friend records,
 * and processfriends sorts them by status into two FriendAdapter instances that are created once
 * and refilled on later loads. A FriendListUpdatedEvent reloads without a network update. Tapping
 * a friend opens FriendActivity, a long press toggles that row's delete state, and tapping a
 * request offers to accept it through the REST addFriend call or to delete it.
 */
package com.veldevex.androidapp.components.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.FriendshipStatus;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.events.FriendListUpdatedEvent;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.components.adapters.FriendAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.VeldevexButton;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FriendsActivity extends VeldevexSlidingActivity implements View.OnClickListener {
    private ListView friendsListView;
    private ListView friendRequestsListView;
    private EditText newGroupNameText;
    private VeldevexButton friendsButton;
    private VeldevexButton requestsButton;

    /**
     * Replaced by new lists on every processfriends call; they hold only APPROVED and
     * INCOMING_REQUEST records respectively.
     */
    private List<DBFriend> friends;
    private List<DBFriend> friendRequests;
    private FriendAdapter friendsAdapter;
    private FriendAdapter friendRequestsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        // Runs once per creation rather than on each resume, so the badge is cleared when the
        // screen is first opened.
        FriendManager.getInstance().resetBadgeCount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_friends);
        // Passes true so FriendManager may update from the network. The list it returns now is
        // shown at once, and any later FriendListUpdatedEvent reloads with false.
        loadFriends(true);
        // When launched with INTENT_PARAM_SHOW_FRIEND_REQUESTS set, the requests list is shown;
        // otherwise the visible list is left as it is.
        if (getIntent().getBooleanExtra("INTENT_PARAM_SHOW_FRIEND_REQUESTS", false)) {
            handleFriendSwitchClicked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Only ImageButton clicks act; the button's tag is read as the Integer friend id and the
        // deletion goes through FriendManager.
        if (v instanceof ImageButton) {
            Integer friendId = (Integer)v.getTag();
            FriendManager.getInstance().deleteFriend(friendId);
        }
    }

    // Called when the friend list has been updated; reloads from local data
    @Override
    public void onEventMainThread(FriendListUpdatedEvent friendListUpdatedEvent) {
        // False keeps this reload on local data, so handling an update does not start another
        // network update.
        loadFriends(false);
    }

    private void setupUI() {

        friendsListView = (ListView) findViewById(R.id.friends_list_view);
        friendRequestsListView = (ListView) findViewById(R.id.friend_requests_list_view);
        friendsButton = (VeldevexButton) findViewById(R.id.friends_button);
        requestsButton = (VeldevexButton) findViewById(R.id.requests_button);
    }

    private void setupViewBinding() {

        // set on ClickListener for the Friends List
        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the row that is currently in delete state toggles it again instead of
                // opening the friend. Example: after a long press on id 7, deleteId is 7, so
                // tapping row 7 calls toggleDeleteId(7), while tapping row 9 opens FriendActivity
                // for 9.
                Integer deleteId = friendsAdapter.getDeleteId();
                if (deleteId != null && deleteId.equals((int)id)) {
                    friendsAdapter.toggleDeleteId((int)id);
                } else {
                    gotoFriend(id);
                }
            }
        });

        // set onLongClick for the Friends List
        friendsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                friendsAdapter.toggleDeleteId((int)id);
                // Returning true consumes the long press, so the item click listener does not also
                // fire for it.
                return true;
            }
        });

        // set on ClickListener for the friend requests
        friendRequestsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
                // The row id is used as the request's friend id, and the username is read by
                // position from the requests adapter.
                showAcceptDialog(id, friendRequestsAdapter.getFriendUsername(position));
            }
        });

        configureHeaderLeftButtonMenu();

        configureHeaderRightButton(R.drawable.st_bg_header_plus_button, new View.OnClickListener() {
            public void onClick(View v) {
                handleAddFriendClicked();
            }
        });

        friendsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleFriendSwitchClicked(true);
            }
        });

        requestsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleFriendSwitchClicked(false);
            }
        });
    }

    /**
     * True shows the friends list with the left button filled; false shows the requests list with
     * the right button filled. Colors and backgrounds are swapped together so that exactly one
     * segment looks selected.
     */
    private void handleFriendSwitchClicked(Boolean selectFirstItem) {
        if (selectFirstItem) {
            friendsListView.setVisibility(View.VISIBLE);
            friendsButton.setTextColor(this.getResources().getColor(R.color.white));
            friendsButton.setBackgroundResource(R.drawable.rounded_rect_left_fill);
            friendRequestsListView.setVisibility(View.GONE);
            requestsButton.setTextColor(this.getResources().getColor(R.color.veldevex_red));
            requestsButton.setBackgroundResource(R.drawable.rounded_rect_right_clear);
        } else {
            friendsListView.setVisibility(View.GONE);
            friendsButton.setTextColor(this.getResources().getColor(R.color.veldevex_red));
            friendsButton.setBackgroundResource(R.drawable.rounded_rect_left_clear);
            friendRequestsListView.setVisibility(View.VISIBLE);
            requestsButton.setTextColor(this.getResources().getColor(R.color.white));
            requestsButton.setBackgroundResource(R.drawable.rounded_rect_right_fill);
        }
    }

    private void handleAddFriendClicked() {
        Intent intent = new Intent(FriendsActivity.this, AddFriendSelectionActivity.class);
        FriendsActivity.this.startActivity(intent);
    }

    private void gotoFriend(long id) {
        Intent intent = new Intent(FriendsActivity.this, FriendActivity.class);
        // Passed as a long, matching FriendActivity's getLongExtra read of INTENT_PARAM_FRIEND_ID.
        intent.putExtra("INTENT_PARAM_FRIEND_ID", id);
        FriendsActivity.this.startActivity(intent);
    }

    private void loadFriends(Boolean updateFromNetwork) {
        // This local variable shadows the friends field; processfriends rebuilds the field from
        // it.
        List <DBFriend> friends = FriendManager.getInstance().getFriends(updateFromNetwork);
        processfriends(friends);
    }

    private void processfriends(List<DBFriend> allFriends) {
        friends = new ArrayList<DBFriend>();
        friendRequests = new ArrayList<DBFriend>();

        for (DBFriend f : allFriends) {
            // Statuses are stored as strings and compared with the enum constants' toString; a
            // record with any other status lands in neither list.
            if (FriendshipStatus.APPROVED.toString().equals(f.getFriendshipStatus())) {
                friends.add(f);
            }
            if (FriendshipStatus.INCOMING_REQUEST.toString().equals(f.getFriendshipStatus())) {
                friendRequests.add(f);
            }
        }

        // Adapters are built on the first load and then refilled with clear and addAll, so each
        // list view keeps a single adapter across reloads; only the friends adapter gets the two
        // extra true flags.
        if (friendsAdapter == null) {
            friendsAdapter = new FriendAdapter(this, 0, friends, true, true);
            friendsListView.setAdapter(friendsAdapter);
        } else {
            friendsAdapter.clear();
            friendsAdapter.addAll(friends);
        }

        if (friendRequestsAdapter == null) {
            friendRequestsAdapter = new FriendAdapter(this, 0, friendRequests);
            friendRequestsListView.setAdapter(friendRequestsAdapter);
        } else {
            friendRequestsAdapter.clear();
            friendRequestsAdapter.addAll(friendRequests);
        }
    }

    private void showAcceptDialog(final long id, final String userName) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Accept Friend?");
        alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK accepts the request.
                acceptFriend(id, userName);
            }
        });

        alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel does more than close the dialog: it declines the request by deleting that
                // friendship through FriendManager.
                FriendManager.getInstance().deleteFriend((int)id);
            }
        });

        alert.show();
    }

    private void acceptFriend(long id, String username) {
        // The accept is sent as an addFriend call for the signed-in user, with a contact that
        // carries only the requester's username; the row id is not part of the request.
        ContactDto friendDto = new ContactDto();
        friendDto.setUsername(username);
        Integer userId = SessionManager.getInstance().getUserId();
        sendAcceptFriendRequest(userId, friendDto);
    }

    private void sendAcceptFriendRequest(final Integer userId, final ContactDto contactDto) {
        RunnableCallback<RestResponseDto> addFriendCallback = new RunnableCallback<RestResponseDto>() {
            @Override
            public void success(RestResponseDto restResponseDto, Response response) {
                handleAddFriendSuccess(restResponseDto);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleAddFriendFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                VeldevexApplication.getContext().getRestService()
                        .addFriend(userId, contactDto, wrapperCallback);
            }
        };
        // Asynchronous; success shows a toast and reloads the lists with a network update.
        VeldevexApplication.callRestService(addFriendCallback);
    }

    private void handleAddFriendSuccess(RestResponseDto restResponseDto) {
        Toast.makeText(FriendsActivity.this,
            "Friend Request Accepted", Toast.LENGTH_LONG).show();
        loadFriends(true);
    }

    private void handleAddFriendFailure(RetrofitError retrofitError) {
        Toast.makeText(FriendsActivity.this,
                "Friend Request Accepted (failure)", Toast.LENGTH_LONG).show();
    }


    private void deleteFriend(final Integer friendId) {
        // Removes the friendship on the REST service for the signed-in user; on success the lists
        // reload with a network update, and on failure a toast is shown.
        final Integer userId = SessionManager.getInstance().getUserId();

        RunnableCallback<RestResponseDto> deleteFriendCallback = new RunnableCallback<RestResponseDto>() {
            @Override
            public void success(RestResponseDto restResponseDto, Response response) {
                handleDeleteFriendSuccess(restResponseDto);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleDeleteFriendFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                VeldevexApplication.getContext().getRestService()
                        .deleteFriend(userId, friendId, wrapperCallback);
            }
        };

         VeldevexApplication.callRestService(deleteFriendCallback);
    }

    private void handleDeleteFriendSuccess(RestResponseDto restResponseDto) {
        loadFriends(true);
    }

    private void handleDeleteFriendFailure(RetrofitError retrofitError) {
        Toast.makeText(FriendsActivity.this,
                "Unable to delete friend at this time.", Toast.LENGTH_LONG).show();
    }
}
