/*
 * Builds a friend group: it lists the user's approved friends, lets taps toggle which are
 * selected, and sends the group when the header tick is pressed. The name field, the selected
 * friend ids and the session's user id form a FriendGroupDto. A RunnableCallback wraps that DTO
 * and goes to VeldevexApplication.callRestService. A response with status "200" closes the screen;
 * every other outcome leaves it open with a toast.
 */
package com.veldevex.androidapp.components.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.FriendshipStatus;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.components.adapters.FriendAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateGroupActivity extends VeldevexSlidingActivity {

    private ListView friendsListView;

    private List<DBFriend> friends;

    private FriendAdapter friendsAdapter;

    private Long groupId;

    private EditText newGroupNameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_group);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupUI();
        setupViewBinding();

        setHeading(R.string.title_activity_create_group);
        // Passes true for updateFromNetwork on each resume, so the friend list is requested fresh
        // every time the screen returns.
        loadFriends(true);
    }

    private void setupUI() {
        friendsListView = (ListView) this.findViewById(R.id.friends_list_view);
        newGroupNameText = (EditText) this.findViewById(R.id.new_group_name_text);
    }

    private void setupViewBinding() {
        friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is keyed by row id; notifyDataSetChanged redraws the rows so the new
                // selected state shows.
                friendsAdapter.toggleSelected((int) id);
                friendsAdapter.notifyDataSetChanged();
            }

        });

        configureHeaderLeftButtonBack();

        configureHeaderRightButton(
                R.drawable.st_bg_header_tick_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleCreateGroupClicked();
                    }
                });
    }

    private void loadFriends(Boolean updateFromNetwork) {

        // This local list shadows the field; processfriends then fills the field with only the
        // approved entries.
        List<DBFriend> friends = FriendManager.getInstance().getFriends(updateFromNetwork);

        processfriends(friends);
    }

    private void processfriends(List<DBFriend> allFriends) {

        // Only friends whose status string equals APPROVED are kept. The comparison is called on
        // the constant, so a null status is simply dropped; for example, statuses APPROVED, null
        // and any other value leave one friend.
        this.friends = new ArrayList<DBFriend>();
        for (DBFriend f : allFriends) {
            if (FriendshipStatus.APPROVED.toString().equals(f.getFriendshipStatus())) {
                this.friends.add(f);
            }
        }

        // The adapter is created on the first load and updated with setData afterwards, so
        // selection handling stays on one adapter instance.
        if (friendsAdapter == null) {
            friendsAdapter = new FriendAdapter(this, 0, this.friends, false);
            friendsListView.setAdapter(friendsAdapter);
        } else {
            friendsAdapter.setData(this.friends);
        }
    }

    private void handleCreateGroupClicked() {

        String groupName = newGroupNameText.getText().toString();
        // Only an empty string is refused; a name of spaces passes this check.
        if (groupName.isEmpty()) {
            Toast.makeText(this, "Please enter a group name",
                    Toast.LENGTH_LONG).show();
        } else {
            // Captured as final so the anonymous callback can use the user id and DTO when it
            // makes the request.
            final int userId = SessionManager.getInstance().getUserId();
            final FriendGroupDto friendGroupDto = new FriendGroupDto();
            friendGroupDto.setName(groupName);
            friendGroupDto.setOwnerId(userId);
            // The friend ids come from whatever rows are toggled selected in the adapter at the
            // moment the tick is pressed.
            friendGroupDto.setFriendIds(friendsAdapter.getSelected());

            // success and failure forward to this activity's handlers. makeCall sends createGroup
            // for the user with the wrapper callback it is given.
            RunnableCallback<RestResponseDto> createGroupCallback = new RunnableCallback<RestResponseDto>() {

                @Override
                public void success(RestResponseDto restResponseDto, Response response) {
                    handleCreateGroupSuccess(restResponseDto);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    handleCreateGroupFailure(retrofitError);
                }

                @Override
                public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                    VeldevexApplication.getContext().getRestService()
                            .createGroup(userId, friendGroupDto, wrapperCallback);
                }
            };

            // The callback goes to callRestService instead of the REST service being called
            // directly here.
            VeldevexApplication.callRestService(createGroupCallback);
        }

    }

    /**
     * Failures leave the screen open and say so.
     */
    private void handleCreateGroupFailure(RetrofitError retrofitError) {
        Toast.makeText(this, "Unable to create the group at this time.", Toast.LENGTH_LONG).show();
    }

    /**
     * A response with status "200" closes the screen; any other status leaves it open with the
     * server's message.
     */
    private void handleCreateGroupSuccess(RestResponseDto restResponseDto) {

        // Comparing from the literal means a null status is not an error; it takes the toast
        // branch.
        if ("200".equals(restResponseDto.getStatus())) {
            finish();
        } else {
            Toast.makeText(this, restResponseDto.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

}
