/*
 * Lets the user pick matched contacts to add as friends and view those already invited, switching
 * between two lists with a pair of segment buttons. Each onResume binds the views, loads both
 * lists from the FriendManager singleton and asks it to find contact matches. A
 * MatchedContactsUpdatedEvent or FriendListUpdatedEvent reloads the lists through loadFriends,
 * which reuses the existing adapters. Tapping a matched row toggles its selection in the adapter,
 * and the header tick sends one add-friend REST request per selected friend. Each success
 * refreshes friends and each failure shows a toast.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.events.FriendListUpdatedEvent;
import com.veldevex.androidapp.business.events.MatchedContactsUpdatedEvent;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.components.adapters.FriendAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.VeldevexButton;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("unused")
public class AddFriendsActivity extends VeldevexSlidingActivity {
    private final String TAG = "MatchContacts";

    private VeldevexButton matchesButton;
    private VeldevexButton invitedButton;
    private ListView matchedFriendsListView;
    private ListView invitedFriendsListView;
    private FriendAdapter matchedFriendsAdapter;
    private FriendAdapter invitedFriendsAdapter;
    private List<DBFriend> matchedFriends;
    private List<DBFriend> invitedFriends;
    private Map<Integer, String> usernameMap;
    private List<ContactDto> matchedContacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_add_friends);

        // Loads whatever FriendManager holds now, before the match search below, so the lists show
        // existing data at once and the event handlers can reload them later.
        loadFriends();

        // Find contact matches.
        FriendManager.getInstance().findContactMatches();

        Intent intent = getIntent();
        // The invited list is shown on resume only when the caller sets this extra to true;
        // otherwise the list visibility is left as it is.
        boolean showFriendInvited = intent.getBooleanExtra("INTENT_PARAM_SHOW_FRIEND_INVITED", false);
        if ( showFriendInvited ) {
            handleFriendSwitchClicked(false);
        }
    }

    /**
     * Event handler that reloads both lists from FriendManager when matched contacts change.
     */
    public void onEventMainThread(MatchedContactsUpdatedEvent event) {
        loadFriends();
    }

    @Override
    public void onEventMainThread(FriendListUpdatedEvent event) {
        loadFriends();
    }

    private void setupUI() {
        matchedFriendsListView = (ListView) findViewById(R.id.matched_friends_list_view);
        invitedFriendsListView = (ListView) findViewById(R.id.invited_friends_list_view);
        matchesButton = (VeldevexButton) findViewById(R.id.matches_button);
        invitedButton = (VeldevexButton) findViewById(R.id.invited_button);
    }

    private void setupViewBinding() {
        // Uses the row id the adapter reports, cast to int, as the selection key.
        // notifyDataSetChanged then redraws the rows so the toggled state is visible.
        matchedFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                matchedFriendsAdapter.toggleSelected((int)id);
                matchedFriendsAdapter.notifyDataSetChanged();
            }
        });

        configureHeaderLeftButtonBack();
        configureHeaderRightButton(R.drawable.st_bg_header_tick_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSaveNewFriendsClicked();
            }
        });

        matchesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFriendSwitchClicked(true);
            }
        });

        invitedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFriendSwitchClicked(false);
            }
        });
    }

    /**
     * true shows the matched list and styles the left button as active (white text, filled
     * background) and the right button as inactive; false does the opposite. After either branch,
     * exactly one list is visible.
     */
    private void handleFriendSwitchClicked(Boolean selectFirstItem) {
        if (selectFirstItem) {
            matchedFriendsListView.setVisibility(View.VISIBLE);
            matchesButton.setTextColor(getResources().getColor(R.color.white));
            matchesButton.setBackgroundResource(R.drawable.rounded_rect_left_fill);

            invitedFriendsListView.setVisibility(View.GONE);
            invitedButton.setTextColor(getResources().getColor(R.color.veldevex_red));
            invitedButton.setBackgroundResource(R.drawable.rounded_rect_right_clear);
        } else {
            matchedFriendsListView.setVisibility(View.GONE);
            matchesButton.setTextColor(getResources().getColor(R.color.veldevex_red));
            matchesButton.setBackgroundResource(R.drawable.rounded_rect_left_clear);

            invitedFriendsListView.setVisibility(View.VISIBLE);
            invitedButton.setTextColor(getResources().getColor(R.color.white));
            invitedButton.setBackgroundResource(R.drawable.rounded_rect_right_fill);
        }
    }

    private void loadFriends() {
        // Get friends.
        matchedFriends = FriendManager.getInstance().getMatchedFriends();
        invitedFriends = FriendManager.getInstance().getInvitedFriends();

        displayFriends();
    }


    private void displayFriends() {

        // Each adapter is created once and later refilled with clear and addAll, so the list views
        // keep the same adapter instance across reloads instead of being rebound.
        if (matchedFriendsAdapter == null) {
            matchedFriendsAdapter = new FriendAdapter(this, 0, matchedFriends);
            matchedFriendsListView.setAdapter(matchedFriendsAdapter);
        } else {
            matchedFriendsAdapter.clear();
            matchedFriendsAdapter.addAll(matchedFriends);
        }

        if (invitedFriendsAdapter == null) {
            invitedFriendsAdapter = new FriendAdapter(this, 0, invitedFriends);
            invitedFriendsListView.setAdapter(invitedFriendsAdapter);
        } else {
            invitedFriendsAdapter.clear();
            invitedFriendsAdapter.addAll(invitedFriends);
        }
    }

    /**
     * Sends a request only when the id is a key of usernameMap; the long is narrowed to int to
     * match the map's keys.
     */
    private void addFriend(long friendId) {

        int id = (int)friendId;

        Integer userId = SessionManager.getInstance().getUserId();

        if(usernameMap.containsKey(id)) {
            ContactDto contactDto = new ContactDto();
            contactDto.setUsername(usernameMap.get(id));
            sendAddFriendRequest(userId, contactDto);
        }
    }

    /**
     * Parameters are final so the anonymous callback can capture them. makeCall issues the REST
     * request, and VeldevexApplication.callRestService runs it.
     */
    private void sendAddFriendRequest(final Integer userId, final ContactDto contactDto) {

        RunnableCallback<RestResponseDto> addFriendCallback =
                new RunnableCallback<RestResponseDto>() {

                    @Override
                    public void success(RestResponseDto restResponseDto, Response response) {
                        handleAddFriendSuccess(restResponseDto);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        handleAddFriendFailure(error);
                    }

                    @Override
                    public void makeCall(Callback<RestResponseDto> callback) {
                        VeldevexApplication.getContext().getRestService().addFriend(
                                userId, contactDto, callback);
                    }
                };

        // Uses Retrofit's callback style, so the result arrives later through success or failure
        // rather than before this method returns.
        VeldevexApplication.callRestService(addFriendCallback);
    }

    /**
     * Called if add friend was successful.
     */
    private void handleAddFriendSuccess(RestResponseDto restResponseDto) {
        // The lists are not edited here; they change only when loadFriends runs again through one
        // of the event handlers.
        FriendManager.getInstance().refreshFriends();
    }

    /**
     * Called if add friend was not successful.
     */
    private void handleAddFriendFailure(RetrofitError error) {
        // Shows one long toast per failed request, so several failed selections produce several
        // toasts.
        Toast.makeText(this, R.string.toast_add_friend_failure, Toast.LENGTH_LONG).show();
    }

    /**
     * Called when save new friends clicked.
     */
    private void handleSaveNewFriendsClicked() {
        // Add all selected friends.
        for(Integer id: matchedFriendsAdapter.getSelected()) {
            // The adapter's selection holds only ids, so the full record is looked up in
            // FriendManager to get the username.
            DBFriend friend = FriendManager.getInstance().getFriend(id);
            ContactDto contactDto = new ContactDto();
            contactDto.setUsername(friend.getUsername());
            sendAddFriendRequest(SessionManager.getInstance().getUserId(), contactDto);
        }
    }
}
