/*
 * Standalone login screen that sends the typed username and password through the REST service and
 * reports the outcome to the activity that started it. A successful response is stored as the
 * session, RESULT_OK is set and the activity finishes. A failed one clears the session and keeps
 * the screen open.
 */
package com.veldevex.androidapp.components.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexActivity;
import com.veldevex.androidapp.util.os.SessionManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends VeldevexActivity implements Callback<LoginSuccessDto> {

    private EditText usernameText;
    private EditText passwordText;
    private Button loginButton;
    private TextView errorMessageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setupUI();
        setupViewBinding();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupUI() {
        loginButton = (Button) findViewById(R.id.login_button);
        usernameText = (EditText) findViewById(R.id.username_text);
        passwordText = (EditText) findViewById(R.id.password_text);
        errorMessageText = (TextView) findViewById(R.id.error_message_text);
    }

    private void setupViewBinding() {

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.handleLoginButton();
            }
        });
    }


    /**
     * This activity is the Retrofit callback, so the response arrives in success or failure.
     */
    private void handleLoginButton() {
        LoginDto loginDto = SessionManager.getInstance().createLoginDto(usernameText.getText().toString(), passwordText.getText().toString());
        VeldevexApplication.getContext().getRestService().login(loginDto, this);
    }

    @Override
    public void success(LoginSuccessDto loginSuccessDto, Response response) {
        SessionManager.getInstance().createLoginSession(loginSuccessDto);
        // The session is stored before the result is set and the activity finishes, so RESULT_OK
        // is only reported once the session exists.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // Any session state is cleared; no result is set and the screen stays open for another
        // attempt.
        SessionManager.getInstance().logoutUser();
    }
}
