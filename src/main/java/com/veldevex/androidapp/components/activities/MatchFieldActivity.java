/*
 * Searches for one contact by email or by mobile number, chosen by the SearchField passed in the
 * starting intent, then offers a friend request or an invitation. A search locks the search button
 * and calls FriendManager. handleResults runs for each MatchedContactUpdatedEvent: it unlocks the
 * button, stores any found DBFriend in the friend field, and shows status text with either the add
 * or the invite button. The add handler uses friend, and the invite handler uses the address left
 * in friendNameText. Friend request outcomes arrive as FriendRequestUpdatedEvent and are shown as
 * toasts.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.FriendshipStatus;
import com.veldevex.androidapp.business.events.FriendInviteUpdatedEvent;
import com.veldevex.androidapp.business.events.FriendRequestUpdatedEvent;
import com.veldevex.androidapp.business.events.MatchedContactUpdatedEvent;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.components.widgets.AvatarWidget;
import com.veldevex.androidapp.components.widgets.VeldevexButton;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.os.SessionManager;

public class MatchFieldActivity extends VeldevexSlidingActivity implements EditText.OnEditorActionListener {
    private SearchField searchField;

    private EditText mobileText;
    private EditText emailText;
    private Button searchButton;

    private Button inviteFriendButton;
    private Button addFriendButton;
    private TextView searchResultsText;

    private RelativeLayout searchResultsLayout;
    private TextView friendNameText;
    private AvatarWidget avatarWidget;

    /**
     * Last submitted query for each field; handleResults shows the one for the active mode when
     * nothing matches.
     */
    private String mobile;
    private String email;

    /**
     * Non-null only after a result naming someone other than the current user for whom
     * FriendManager returns an entry. handleAddFriendButtonClicked sends nothing while it is null.
     */
    private DBFriend friend = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_field);
    }

    @Override
    public void onResume() {
        super.onResume();

        setupUI();
        setupViewBinding();

        // The extra is read again on each resume and must hold a SearchField, since equals is
        // called on it directly. Only the field for that mode is shown and focused, and the search
        // button label follows the mode.
        searchField = (SearchField) getIntent().getSerializableExtra("INTENT_PARAM_SEARCH_FIELD");

        if (searchField.equals(SearchField.EMAIL)) {
            searchButton.setText(R.string.action_search_email);
            emailText.setVisibility(View.VISIBLE);
            mobileText.setVisibility(View.GONE);
            emailText.requestFocus();
        } else {
            searchButton.setText(R.string.action_search_mobile);
            emailText.setVisibility(View.GONE);
            mobileText.setVisibility(View.VISIBLE);
            mobileText.requestFocus();
        }

        setHeading(R.string.title_activity_match_field);

        configureHeaderLeftButtonBack();
        configureHeaderRightButton(null);
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean consumed = false;

        // The keyboard's search action hides the keyboard and runs the same search as the button.
        // Other actions return false and are left to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            handleSearchButtonClicked();
            consumed = true;
        }

        return consumed;
    }

    private void setupUI() {
        searchButton = (VeldevexButton) findViewById(R.id.search_button);

        addFriendButton = (VeldevexButton) findViewById(R.id.add_friend_button);
        inviteFriendButton = (VeldevexButton) findViewById(R.id.invite_friend_button);

        emailText = (EditText) findViewById(R.id.email_text);
        mobileText = (EditText) findViewById(R.id.mobile_text);

        searchResultsText = (TextView) findViewById(R.id.search_results_text);

        friendNameText = (TextView) findViewById(R.id.friend_name_text);
        avatarWidget = (AvatarWidget) findViewById(R.id.avatar_widget);

        searchResultsLayout = (RelativeLayout) findViewById(R.id.search_results_layout);
    }

    private void setupViewBinding() {

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSearchButtonClicked();
            }
        });

        addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAddFriendButtonClicked();
            }
        });

        inviteFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleInviteFriendButtonClicked();
            }
        });

        emailText.setOnEditorActionListener(this);
        mobileText.setOnEditorActionListener(this);
    }

    //
    // Event handlers
    //

    public void onEventMainThread(MatchedContactUpdatedEvent event) {
        handleResults(event);
    }

    /**
     * Shows a success or failure toast chosen by the event's flag; the result area is left
     * unchanged.
     */
    public void onEventMainThread(FriendRequestUpdatedEvent event) {

        if (event.getSuccess()) {
            Toast.makeText(this, R.string.toast_add_friend_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.toast_add_friend_failure, Toast.LENGTH_LONG).show();
        }
        return;

    }

    public void onEventMainThread(FriendInviteUpdatedEvent event) {
        // No operation needed.
    }


    /**
     * Both fields are read, but only the active one must be non-empty; an empty query sets a
     * prompt and sends nothing. Otherwise the search button is disabled and the previous result
     * hidden. handleResults is the only place the button is enabled again.
     */
    private void handleSearchButtonClicked() {

        mobile = mobileText.getText().toString();
        email = emailText.getText().toString();

        if (searchField.equals(SearchField.EMAIL) && email.isEmpty()) {
            searchResultsText.setText(R.string.enter_email);
            return;
        }
        if (searchField.equals(SearchField.MOBILE) && mobile.isEmpty()) {
            searchResultsText.setText(R.string.enter_mobile);
            return;
        }

        searchButton.setEnabled(false);
        addFriendButton.setVisibility(View.GONE);
        inviteFriendButton.setVisibility(View.GONE);
        searchResultsLayout.setVisibility(View.GONE);
        searchResultsText.setText(R.string.searching);

        if (searchField.equals(SearchField.EMAIL))
            FriendManager.getInstance().findEmailMatches(email);
        if (searchField.equals(SearchField.MOBILE))
            FriendManager.getInstance().findMobileMatches(mobile);
    }

    private void handleAddFriendButtonClicked() {

        if (friend != null) {
            FriendManager.getInstance().sendFriendRequest(friend.getUsername());
        }
    }

    /**
     * The target address is taken from friendNameText, which handleResults fills with the typed
     * email or mobile when nothing matched. FriendManager is told of the invite before the mail
     * chooser or SMS app opens, so that call is made even if the user then cancels.
     */
    private void handleInviteFriendButtonClicked() {
        if (searchField.equals(SearchField.EMAIL)) {
            String resultEmail = friendNameText.getText().toString();
            String subject = SessionManager.getInstance().getFullname() + " " + getString(R.string.invite_email_subject);

            FriendManager.getInstance().sendFriendInviteEmail(resultEmail);

            // ACTION_SENDTO with a mailto Uri matches email apps. The subject is the user's full
            // name followed by the subject string.
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto",resultEmail, null));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.invite_email_body));
            startActivity(Intent.createChooser(emailIntent, getString(R.string.invite_email_body)));
        }
        if (searchField.equals(SearchField.MOBILE)) {
            String resultMobile = friendNameText.getText().toString();

            FriendManager.getInstance().sendFriendInviteMobile(resultMobile);

            // The sms scheme with the number opens a messaging app, and the sms_body extra
            // prefills the text.
            Uri number = Uri.parse("sms:" + resultMobile);
            Intent intent = new Intent(Intent.ACTION_VIEW, number);
            intent.putExtra("sms_body", getString(R.string.invite_sms_body));
            startActivity(intent);
        }
    }

    /**
     * Every result first clears friend, re-enables search and hides both action buttons, so no
     * earlier button stays visible. The current user's own id shows the found-yourself text. A
     * known entry shows its name and a status text, and only MATCHED shows the add button. A null
     * id, or an id for which FriendManager returns no entry, falls through to the no-match view.
     */
    private void handleResults(MatchedContactUpdatedEvent event) {
        friend = null;
        searchResultsText.setText("");

        searchButton.setEnabled(true);
        searchResultsLayout.setVisibility(View.VISIBLE);
        addFriendButton.setVisibility(View.GONE);
        inviteFriendButton.setVisibility(View.GONE);

        Integer friendId = event.getFriendId();
        if (friendId != null) {
            if (friendId.equals(SessionManager.getInstance().getUserId())) {
                friendNameText.setText(SessionManager.getInstance().getFullname());
                avatarWidget.setUserId(friendId);
                avatarWidget.setVisibility(View.VISIBLE);
                searchResultsText.setText(R.string.you_found_yourself);
                return;
            }

            friend = FriendManager.getInstance().getFriend(event.getFriendId());
            if (friend != null) {
                friendNameText.setText(friend.getFullname());
                avatarWidget.setUserId(friend.getId());
                avatarWidget.setVisibility(View.VISIBLE);

                // A status matching none of the four checks leaves the status text empty, as
                // cleared above.
                if (FriendshipStatus.APPROVED.toString().equals(friend.getFriendshipStatus()))
                    searchResultsText.setText(R.string.already_friends);

                if (FriendshipStatus.OUTGOING_REQUEST.toString().equals(friend.getFriendshipStatus()))
                    searchResultsText.setText(R.string.friend_request_sent);

                if (FriendshipStatus.INCOMING_REQUEST.toString().equals(friend.getFriendshipStatus()))
                    searchResultsText.setText(R.string.friend_request_received);

                if (FriendshipStatus.MATCHED.toString().equals(friend.getFriendshipStatus())) {
                    searchResultsText.setText(R.string.match_found);
                    addFriendButton.setVisibility(View.VISIBLE);
                }

                return;
            }
        }

        // No match: the typed query is shown centred in place of a name, with no avatar, and the
        // invite button becomes available.
        searchResultsText.setText(R.string.no_match);
        if (searchField.equals(SearchField.EMAIL))
            friendNameText.setText(email);
        if (searchField.equals(SearchField.MOBILE))
            friendNameText.setText(mobile);
        friendNameText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        avatarWidget.setVisibility(View.GONE);

        inviteFriendButton.setVisibility(View.VISIBLE);
    }

    private void displayFriend(DBFriend friend) {
        if (friend != null) {
            searchResultsLayout.setVisibility(View.VISIBLE);
            friendNameText.setText(friend.getFullname());
            avatarWidget.setUserId(friend.getId());
        } else {
            searchResultsLayout.setVisibility(View.GONE);
            friendNameText.setText("");
            avatarWidget.setUserId(null);
        }
    }

    /**
     * Read from the INTENT_PARAM_SEARCH_FIELD extra; onResume treats any value other than EMAIL as
     * MOBILE.
     */
    public enum SearchField {
        EMAIL,
        MOBILE
    }
}
