/*
 * Base activity that locks the screen to portrait in onCreate, so subclasses must call through to
 * super.onCreate.
 */
package com.veldevex.androidapp.framework.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class VeldevexActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lock orientation to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
