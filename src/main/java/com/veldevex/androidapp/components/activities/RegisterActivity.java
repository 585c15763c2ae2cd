/*
 * Registers a new account, then logs straight in with the same credentials. The form's fields go
 * into a ContactDto, which is sent to the REST service's register call with this activity as the
 * callback. success then calls doLogin, reusing the username and password kept in fields, while
 * failure shows the server's message or a default one. An avatar can be picked first through
 * SelectImageSourceActivity; its file path comes back in onActivityResult and is uploaded only
 * after the login session exists. A successful login ends the screen with RESULT_OK.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.managers.AvatarManager;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.RoundedImageView;
import com.veldevex.androidapp.framework.activities.VeldevexActivity;
import com.veldevex.androidapp.util.os.SessionManager;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegisterActivity extends VeldevexActivity implements Callback<ContactDto> {

    /**
     * Request code passed to startActivityForResult for the avatar picker and checked again in
     * onActivityResult.
     */
    private final static int REQUEST_CODE_CREATE_AVATAR = 0;

    private RoundedImageView avatarImageView;

    private EditText usernameText;

    private EditText passwordText;

    private EditText firstNameText;

    private EditText lastNameText;

    private EditText emailText;

    private EditText mobileText;

    private Button registerButton;

    private TextView errorMessageText;

    /**
     * Becomes true only when a returned file decodes to a bitmap; it decides whether the avatar is
     * uploaded after login.
     */
    private Boolean hasAvatar = false;

    private String avatarFilePath;

    /**
     * The username and password are kept between the register call and its callback so doLogin can
     * send the same credentials.
     */
    private String loginUsername;

    private String loginPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setupUI();
        setupViewBinding();

        // The blank avatar stays in place until a picked image decodes.
        avatarImageView.setImageBitmap(AvatarManager.getInstance().getBlankAvatarBitmap());
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        if(requestCode == REQUEST_CODE_CREATE_AVATAR &&
           resultCode == RESULT_OK) {

            // The picker returns the image's file path under the INTENT_PARAM_AVATAR_FILE extra.
            String filePath = data.getExtras().getString("INTENT_PARAM_AVATAR_FILE");

            // If the file doesn't decode, the avatar shown and its path stay as they were.
            Bitmap fileBitmap = BitmapFactory.decodeFile(filePath);
            if(fileBitmap != null) {
                avatarFilePath = filePath;
                avatarImageView.setImageBitmap(fileBitmap);
                hasAvatar = true;
            }
        }
    }

    private void setupUI() {
        avatarImageView = (RoundedImageView) findViewById(R.id.register_avatar_widget);
        registerButton = (Button) findViewById(R.id.register_button);
        usernameText = (EditText) findViewById(R.id.username_text);
        passwordText = (EditText) findViewById(R.id.password_text);
        firstNameText = (EditText) findViewById(R.id.firstname_text);
        lastNameText = (EditText) findViewById(R.id.lastname_text);
        emailText = (EditText) findViewById(R.id.email_text);
        mobileText = (EditText) findViewById(R.id.mobile_text);
        errorMessageText = (TextView) findViewById(R.id.error_message_text);
    }

    private void setupViewBinding() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRegisterButton();
            }
        });

        avatarImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleAvatarClicked();
            }
        });
    }

    private void handleAvatarClicked() {
        Intent selectImageActivity = new Intent(this, SelectImageSourceActivity.class);
        startActivityForResult(selectImageActivity, REQUEST_CODE_CREATE_AVATAR);
    }

    private void handleRegisterButton() {
        // Clears any message left from an earlier attempt before the new one starts.
        errorMessageText.setText("");
        loginUsername = usernameText.getText().toString();
        loginPassword = passwordText.getText().toString();
        String email = emailText.getText().toString();
        String mobile = mobileText.getText().toString();
        String firstName = firstNameText.getText().toString();
        String lastName = lastNameText.getText().toString();

        // Mobile is optional; every other field is required
        if(loginUsername.isEmpty() ||
           loginPassword.isEmpty() ||
           email.isEmpty() ||
                firstName.isEmpty() ||
                lastName.isEmpty()) {
            Toast.makeText(this,
                    R.string.toast_register_fields,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The mobile value is set even when empty, because that field is optional.
        ContactDto contactDto = new ContactDto();
        contactDto.setUsername(loginUsername);
        contactDto.setPassword(loginPassword);
        contactDto.setEmail(email);
        contactDto.setMobile(mobile);
        contactDto.setFirstName(firstName);
        contactDto.setLastName(lastName);

        // This status text stays until success clears it or failure replaces it with an error.
        errorMessageText.setText(getString(R.string.registering));

        // The call is asynchronous; its outcome arrives in success or failure below, on this
        // activity.
        VeldevexApplication.getContext().getRestService().register(contactDto, this);
    }

    @Override
    public void success(ContactDto contactDto, Response response) {
        errorMessageText.setText("");
        // A successful registration leads straight to a login with the stored credentials.
        doLogin();
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        // This default message is kept unless the error body can be read as a RestResponseDto.
        String error = getString(R.string.unable_to_register_at_this_time);

        try {
            // If reading the body throws, the exception is ignored and the default message stays.
            RestResponseDto errorResponse = (RestResponseDto)retrofitError.getBodyAs(RestResponseDto.class);
            error = errorResponse.getDeveloperMessage();
        } catch (Exception e) {}

        errorMessageText.setText(error);
        Toast.makeText( this,
                        error,
                        Toast.LENGTH_LONG).show();
    }

    private void doLogin() {
        // Uses the credentials stored by handleRegisterButton, not the fields' current text.
        LoginDto loginDto = SessionManager.getInstance().createLoginDto(loginUsername, loginPassword);
        Callback<LoginSuccessDto> loginCallback = new Callback<LoginSuccessDto>() {
            @Override
            public void success(LoginSuccessDto loginSuccessDto, Response response) {
                // The order is: create the session, upload the avatar if one was picked, then
                // report RESULT_OK and close.
                SessionManager.getInstance().createLoginSession(loginSuccessDto);

                if(hasAvatar) {
                    AvatarManager.getInstance().uploadAvatar(new File(avatarFilePath));
                }

                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failed login leaves the screen open and shows the error's message.
                errorMessageText.setText(retrofitError.getMessage());
            }
        };

        VeldevexApplication.getContext().getRestService().login(loginDto, loginCallback);
    }
}
