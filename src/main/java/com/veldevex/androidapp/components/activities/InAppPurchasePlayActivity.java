/*
 * Shows the in-app purchase layout; onCreate only sets the content view, and the activity holds no
 * state.
 */
package com.veldevex.androidapp.components.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.veldevex.androidapp.R;

public class InAppPurchasePlayActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_in_app_purchase_play);
	}

}
