/*
 * Entry screen that either skips straight to the main screen for a stored session or shows a login
 * form and registers the device for Google Cloud Messaging. onCreate picks the path from
 * SessionManager. On the form path, the login request comes back through success or failure, and
 * registration comes back through onActivityResult. Every route into MainActivity first runs
 * preLoadData and then startMainActivity, which finishes this activity. Push registration reads
 * the stored id through getRegistrationId and, when that returns an empty string, fetches a new id
 * on a background task and saves it in the session.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.managers.AvatarManager;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.managers.TimelineManager;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexActivity;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LauncherActivity extends VeldevexActivity implements Callback<LoginSuccessDto>, EditText.OnEditorActionListener {

    private static final String TAG = "LauncherActivity";
    private EditText usernameText;
    private EditText passwordText;
    private Button loginButton;
    private Button registerButton;
    private Button forgottenPasswordButton;
    private TextView errorMessageText;

    private static final int REQUEST_CODE_LOGIN = 0;
    /**
     * Request code used when RegisterActivity is started for a result; onActivityResult matches on
     * it.
     */
    private static final int REQUEST_CODE_REGISTER = 1;
    /**
     * Cloud messaging client and registration id, which registerInBackground writes from its
     * worker thread.
     */
    GoogleCloudMessaging gcm;
    String regid;
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);


        // The form views are looked up and bound only in the no-session branch, so with a stored
        // session they stay null. Push registration is also attempted only when no one is logged
        // in.
        SessionManager session = SessionManager.getInstance();
        // Check if the user is already logged in ...
        if (session.isLoggedIn()) {
            preLoadData();
            startMainActivity(false);
        }
        else {
            registerCloudMessage();
            noAuthDetails();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful registration is handled; any other result leaves the login form
        // showing. The menu flag is set here, just as after a login.
        if (requestCode == REQUEST_CODE_REGISTER) {
            if (resultCode == RESULT_OK) {
                preLoadData();
                startMainActivity(true);
            }
        }
    }

    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean consumed = false;

        // IME_NULL is the action id reported for the Enter key, so Enter in the password field
        // toggles the soft keyboard away and submits the form.
        if (actionId == EditorInfo.IME_NULL) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
            handleLoginButton();
            consumed = true;
        }

        return consumed;
    }

    /**
     * Finishing removes the launcher from the back stack, so Back from MainActivity does not
     * return here. Only a true showMenu adds INTENT_PARAM_SHOW_MENU; the stored-session start
     * passes false and sends no extra.
     */
    private void startMainActivity(Boolean showMenu) {
        Intent intent = new Intent(this, MainActivity.class);
        if (showMenu)
            intent.putExtra("INTENT_PARAM_SHOW_MENU", true);
        startActivity(intent);
        finish();
    }

    private void noAuthDetails() {
        // we need a login
        setupUI();
        setupViewBinding();
    }

    /**
     * Must run before setupViewBinding, which dereferences these views.
     */
    private void setupUI() {
        loginButton = (Button) findViewById(R.id.login_button);
        registerButton = (Button) findViewById(R.id.register_button);
        forgottenPasswordButton = (Button) findViewById(R.id.forgotten_password_button);
        usernameText = (EditText) findViewById(R.id.username_text);
        passwordText = (EditText) findViewById(R.id.password_text);
        errorMessageText = (TextView) findViewById(R.id.error_message_text);
    }

    private void setupViewBinding() {

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LauncherActivity.this.handleLoginButton();
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(LauncherActivity.this, RegisterActivity.class), REQUEST_CODE_REGISTER);
            }
        });
        forgottenPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LauncherActivity.this, ForgottenPasswordActivity.class));
            }
        });
        // Only the password field submits on Enter; the username field gets no editor listener.
        passwordText.setOnEditorActionListener(this);
    }

    /**
     * Shared by the stored-session, register and login paths. The timeline and friend badge
     * counters are zeroed first. Friends, groups, alarm events, alarm tones and contact matches
     * are then refreshed, and the next alarm is programmed.
     */
    private void preLoadData() {
        TimelineManager.getInstance().resetBadgeCount();
        FriendManager.getInstance().resetBadgeCount();

        FriendManager.getInstance().refreshFriends();
        GroupManager.getInstance().refreshGroups();
        AlarmEventManager.getInstance().programNextAlarm();
        AlarmEventManager.getInstance().downloadEvents();
        AlarmToneManager.getInstance().downloadAlarmToneList();
        FriendManager.getInstance().findContactMatches();
    }

    /**
     * This activity is passed as the Retrofit callback, so the outcome arrives in success or
     * failure.
     */
    private void handleLoginButton() {
        LoginDto loginDto = SessionManager.getInstance().createLoginDto(usernameText.getText().toString(), passwordText.getText().toString());
        VeldevexApplication.getContext().getRestService().login(loginDto, this);
    }

    @Override
    public void success(LoginSuccessDto loginSuccessDto, Response response) {
        Integer userId = loginSuccessDto.getPartyId();

        SessionManager.getInstance().createLoginSession(loginSuccessDto);
        preLoadData();
        AvatarManager.getInstance().getAvatarBitmap(userId, true, true); // download Avatar
        startMainActivity(true);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // Any session state is cleared and the form stays open with a toast, so the user can try
        // again.
        SessionManager.getInstance().logoutUser();
        Toast.makeText(getApplicationContext(), "Login Failed", Toast.LENGTH_LONG).show();

    }


    /**
     * A stored id for the current app version is reused; only an empty result from
     * getRegistrationId starts a new registration.
     */
    private void registerCloudMessage() {
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(getApplicationContext());

            if (regid.isEmpty()) {
                registerInBackground(this);
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Both failure branches return false, so registerCloudMessage skips registration; the
        // unrecoverable branch also finishes this activity, closing the launcher.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(LauncherActivity.TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private String getRegistrationId(Context context) {
        // Never returns null. A null or empty stored string gives an empty result, and so does a
        // version mismatch. Example: a stored client app version of 3 while getAppVersion reports
        // 4 gives an empty string, so registerCloudMessage registers again.
        String registrationId;

        SessionManager sm = SessionManager.getInstance();

        registrationId = sm.getPushString();
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID.
        int registeredVersion = sm.getClientAppVersion();
        int currentVersion = sm.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    private int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the session.
     */
    private void registerInBackground(final Context context) {
        // register blocks on the network, so it runs in doInBackground. Only a successful register
        // saves the id through savePushString. After an IOException nothing is stored, so the next
        // launch finds no id and tries again.
        new AsyncTask() {

            @Override
            protected String doInBackground(Object[] params) {
                String msg = "";
                try {
                    // gcm is normally set by registerCloudMessage before this task starts; this
                    // creates it if it is still null.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;

                    SessionManager.getInstance().savePushString(regid);

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(null, null, null);
    }

}
