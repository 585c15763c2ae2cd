/*
 * Password reset form: the user enters an email address and presses the send button. The address
 * goes out in a PasswordResetRequestDto through a RunnableCallback passed to
 * VeldevexApplication.callRestService. Every outcome is shown as a long toast and the screen stays
 * open; unlike the other screens, it extends ActionBarActivity and has no sliding header.
 */
package com.veldevex.androidapp.components.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.PasswordResetRequestDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.https.RunnableCallback;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgottenPasswordActivity extends ActionBarActivity {

    private Button sendPasswordButton;

    private EditText emailText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgotten_password);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are looked up and the click listener bound again on every resume.
        setupUI();
        setupViewBinding();
    }

    private void setupUI() {
        sendPasswordButton = (Button) this.findViewById(R.id.send_password_button);
        emailText = (EditText) this.findViewById(R.id.email_text);
    }

    private void setupViewBinding() {
        sendPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSendPasswordButton();
            }
        });
    }

    private void handleSendPasswordButton() {
        String email = emailText.getText().toString();
        // Only emptiness is checked; the address format is left to the server.
        if (!email.isEmpty()) {
            final PasswordResetRequestDto passwordResetRequestDto = new PasswordResetRequestDto();
            passwordResetRequestDto.setEmail(email);

            // success and failure forward to the result handlers. makeCall sends resetPassword
            // with the wrapper callback it is given.
            RunnableCallback<RestResponseDto> resetPasswordCallback = new RunnableCallback<RestResponseDto>() {

                @Override
                public void success(RestResponseDto restResponseDto, Response response) {
                    handleResetPasswordSuccess(restResponseDto);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    handleResetPasswordFailure(retrofitError);
                }

                @Override
                public void makeCall(retrofit.Callback<RestResponseDto> wrapperCallback) {
                    VeldevexApplication.getContext().getRestService()
                            .resetPassword(passwordResetRequestDto, wrapperCallback);
                }
            };

            VeldevexApplication.callRestService(resetPasswordCallback);
        } else {
            // Toasts on this screen use the application context instead of the activity.
            Toast.makeText(getApplicationContext(), "Please enter your email address",
                    Toast.LENGTH_LONG).show();
        }

    }

    private void handleResetPasswordSuccess(RestResponseDto restResponseDto) {
        // equals is called on getStatus(), so the response must carry a non-null status. "200"
        // shows the confirmation and any other status shows the server's message.
        if (restResponseDto.getStatus().equals("200")) {
            Toast.makeText(getApplicationContext(),
                    "Passsword Reset. Please check your email.", Toast.LENGTH_LONG)
                    .show();
        }
        else {
            Toast.makeText(getApplicationContext(),
                    restResponseDto.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }

    }

    private void handleResetPasswordFailure(RetrofitError retrofitError) {
        // The error itself is not inspected or logged; every transport failure shows the same
        // fixed message.
        Toast.makeText(getApplicationContext(),
                "Unable to reset password. Please try again later.", Toast.LENGTH_LONG)
                .show();
    }

}
