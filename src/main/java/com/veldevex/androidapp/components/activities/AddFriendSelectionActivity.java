/*
 * Shows three buttons that each lead to a different way of adding a friend: the contact-matching
 * screen, or a field-matching screen started in either email or mobile search mode. The layout is
 * inflated once in onCreate. View lookup, click binding and header setup are all redone on each
 * onResume, so the listeners are replaced every time the screen comes back.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

public class AddFriendSelectionActivity extends VeldevexSlidingActivity {
    private Button contactsButton;
    private Button emailButton;
    private Button mobileButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend_selection);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_add_friend_selection);
        configureHeaderLeftButtonBack();
        configureHeaderRightButton(null);
    }

    /**
     * Must run before setupViewBinding, which dereferences these fields.
     */
    private void setupUI() {
        contactsButton = (Button) findViewById(R.id.add_from_contacts_button);
        emailButton = (Button) findViewById(R.id.add_from_email_button);
        mobileButton = (Button) findViewById(R.id.add_from_mobile_button);
    }

    private void setupViewBinding() {

        contactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoContacts();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoEmail();
            }
        });

        mobileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoMobile();
            }
        });
    }

    private void gotoContacts() {
        Intent intent = new Intent(this, AddFriendsActivity.class);
        startActivity(intent);
    }

    /**
     * The extra key must match the key MatchFieldActivity reads, and the enum value selects email
     * matching.
     */
    private void gotoEmail() {
        Intent intent = new Intent(this, MatchFieldActivity.class);
        intent.putExtra("INTENT_PARAM_SEARCH_FIELD", MatchFieldActivity.SearchField.EMAIL);
        startActivity(intent);
    }

    /**
     * Same target activity and key as gotoEmail; only the search field value differs.
     */
    private void gotoMobile() {
        Intent intent = new Intent(this, MatchFieldActivity.class);
        intent.putExtra("INTENT_PARAM_SEARCH_FIELD", MatchFieldActivity.SearchField.MOBILE);
        startActivity(intent);
    }
}
