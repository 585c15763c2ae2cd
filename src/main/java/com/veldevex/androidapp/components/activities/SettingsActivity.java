/*
 * Shows the signed-in user's account settings and lets the user edit them. On every resume the
 * activity finds its rows, binds click handlers and fetches the contact for the session's user id.
 * The fetched ContactDto is kept in mContactDto, drawn into the rows and used by the name, email
 * and mobile dialogs. Each of those dialogs writes its edit into mContactDto and sends the whole
 * object back through saveContact; a successful save redraws the rows and a failed one loads the
 * contact again. The password dialog sends a separate change request and, on a "200" status, logs
 * in again with the new password, while the avatar row starts an image picker whose result file
 * goes to AvatarManager.
 */
package com.veldevex.androidapp.components.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.PasswordResetRequestDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.events.UserUpdatedEvent;
import com.veldevex.androidapp.business.managers.AvatarManager;
import com.veldevex.androidapp.business.managers.CreditManager;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.SettingsRow;
import com.veldevex.androidapp.components.widgets.VeldevexEditText;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import de.greenrobot.event.EventBus;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * REST calls go through RunnableCallback objects handed to VeldevexApplication.callRestService;
 * their success and failure overrides forward to the handle methods further down.
 */
public class SettingsActivity extends VeldevexSlidingActivity {

    /**
     * Links startActivityForResult in handleAvatarClicked to the check in onActivityResult; a
     * result with another code, or without RESULT_OK, is ignored.
     */
    private static final int REQUEST_CODE_CREATE_AVATAR = 0;
    /**
     * Created on the first resume and reused by every dialog, which inflate their layouts and
     * toggle the soft keyboard through these two fields.
     */
    private LayoutInflater layoutInflater;
    private InputMethodManager inputMethodManager;
    /**
     * Looked up again on each resume by setupUI; displayContact writes into five of the rows,
     * while the password and avatar rows only take clicks.
     */
    private SettingsRow usernameSettingsRow;
    private SettingsRow passwordSettingsRow;
    private SettingsRow nameSettingsRow;
    private SettingsRow emailSettingsRow;
    private SettingsRow mobileSettingsRow;
    private SettingsRow avatarSettingsRow;
    private SettingsRow creditsSettingsRow;
    /**
     * Path of the image file from the picker's result extra; uploadAvatar reads it.
     */
    String avatarFilePath;
    /**
     * Null until the first load succeeds, and while it is null the name, email and mobile handlers
     * show a "not loaded" toast instead of a dialog. It is replaced by each later load, including
     * the reload after a failed save.
     */
    private ContactDto mContactDto;


    // Lifecycle
    // ---------

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume creates the inflater and keyboard manager; later resumes keep the
        // same instances.
        if (layoutInflater == null)
            layoutInflater = LayoutInflater.from(this);
        if (inputMethodManager == null)
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Views are found before binding because setupViewBinding sets listeners on the rows
        // setupUI has just assigned; both run on every resume and attach the same handlers again.
        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_settings);

        // The contact is fetched again on every resume, including the return from the image
        // picker, so the rows show the server's latest copy.
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers this before onResume when the picker returns, so avatarSettingsRow
        // still holds the view found on the earlier resume.
        if (requestCode == REQUEST_CODE_CREATE_AVATAR && resultCode == RESULT_OK) {
            avatarFilePath = data.getExtras().getString("INTENT_PARAM_AVATAR_FILE");
            uploadAvatar();
        }
    }


    // Data load
    // ---------

    private void loadData() {

        // Read once here and captured by makeCall, so the request uses the id held when loadData
        // ran.
        final Integer userId = SessionManager.getInstance().getUserId();
        RunnableCallback<ContactDto> contactCallback = new RunnableCallback<ContactDto>() {
            @Override
            public void success(ContactDto result, Response response) {
                handleLoadDataSuccess(result);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleLoadDataFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<ContactDto> wrapperCallback) {
                // The request is issued with the wrapperCallback passed to makeCall, not with this
                // object, and the outcome arrives in the success and failure overrides above.
                VeldevexApplication.getContext().getRestService().getPerson(userId, wrapperCallback);
            }
        };
        VeldevexApplication.callRestService(contactCallback);
    }

    private void uploadAvatar() {

        //TODO: Add progress indicator

        // Add the photo to the Avatar Manager
        AvatarManager.getInstance().uploadAvatar(new File(avatarFilePath));
        // Switches the row to avatar display as soon as the file is handed to AvatarManager,
        // without waiting for the upload to finish.
        avatarSettingsRow.setAvatarMode(true);
    }

    private void setupUI() {
        usernameSettingsRow = (SettingsRow) findViewById(R.id.username_settings_row);
        passwordSettingsRow = (SettingsRow) findViewById(R.id.password_settings_row);
        nameSettingsRow = (SettingsRow) findViewById(R.id.name_settings_row);
        emailSettingsRow = (SettingsRow) findViewById(R.id.email_settings_row);
        mobileSettingsRow = (SettingsRow) findViewById(R.id.mobile_settings_row);
        avatarSettingsRow = (SettingsRow) findViewById(R.id.avatar_settings_row);
        creditsSettingsRow = (SettingsRow) findViewById(R.id.credits_settings_row);
    }

    private void setupViewBinding() {

        // The username and credits rows get no listener; they only show values written by
        // displayContact.
        passwordSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePasswordClicked();
            }
        });

        nameSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNameClicked();
            }
        });

        emailSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEmailClicked();
            }
        });

        mobileSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleMobileClicked();
            }
        });

        avatarSettingsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAvatarClicked();
            }
        });


        // Config header
        // -------------

        // Enable left header button
        configureHeaderLeftButtonMenu();

        // Disable right header button
        configureHeaderRightButton(null);
    }


    // Actions
    // -------

    private void handleAvatarClicked() {
        Intent intent = new Intent(this, SelectImageSourceActivity.class);
        // The picker returns the file path in the "INTENT_PARAM_AVATAR_FILE" extra that
        // onActivityResult reads.
        startActivityForResult(intent, REQUEST_CODE_CREATE_AVATAR);
    }

    /**
     * Builds the three-field password dialog; nothing is sent until OK is pressed, and the check
     * in the OK handler decides whether changePassword runs.
     */
    private void handlePasswordClicked() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Update Password");

        // Get custom dialog layout and set into alert view
        View view = layoutInflater.inflate(R.layout.dialog_update_password, null);
        alert.setView(view);
        
        // Looked up in the inflated dialog view, where these fields live, and made final so the OK
        // listener can read them when pressed.
        final VeldevexEditText oldPasswordText = (VeldevexEditText) view.findViewById(R.id.settings_old_password_text);
        final VeldevexEditText newPasswordText = (VeldevexEditText) view.findViewById(R.id.settings_new_password_text);
        final VeldevexEditText newPasswordConfirmText = (VeldevexEditText) view.findViewById(R.id.settings_new_password_confirm_text);

        // On OK
        alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // toggleSoftInput flips the keyboard's state, so this toggle after the forced show
                // at the end of the method closes the keyboard; the cancel button does the same.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                String oldPassword = oldPasswordText.getText().toString();
                String newPassword = newPasswordText.getText().toString();
                String newPasswordConfirm = newPasswordConfirmText.getText().toString();

                // Only the new password and its confirmation are compared. For example, "abc1" and
                // "abc2" give a toast and no request, while matching values are sent along with
                // the old password, which is not checked here.
                if (newPassword.equals(newPasswordConfirm)) {
                    changePassword(oldPassword, newPassword);
                } else {
                    Toast.makeText(SettingsActivity.this, "Passwords do not match. Please try again", Toast.LENGTH_LONG).show();
                }
            }
        });

        // On cancel
        alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alert.show();

        // Focus goes to the old-password field before the keyboard is forced up, so typing starts
        // there.
        oldPasswordText.requestFocus();
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    private void handleNameClicked() {

        // The email and mobile handlers use the same guard: without a loaded contact there is
        // nothing to prefill or send.
        if (mContactDto == null) {
            Toast.makeText(SettingsActivity.this, R.string.toast_settings_not_loaded, Toast.LENGTH_SHORT).show();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            // Get custom dialog layout and set into alert view
            View view = layoutInflater.inflate(R.layout.dialog_update_name, null);
            alert.setView(view);
            alert.setTitle("Update Name");

            final VeldevexEditText firstnameText = (VeldevexEditText) view.findViewById(R.id.settings_firstname_text);
            final VeldevexEditText lastnameText = (VeldevexEditText) view.findViewById(R.id.settings_lastname_text);

            // Prefilled from the loaded contact, so pressing OK without edits sends the current
            // values back unchanged.
            firstnameText.setText(mContactDto.getFirstName());
            lastnameText.setText(mContactDto.getLastName());

            alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    String firstname = firstnameText.getText().toString();
                    String lastname = lastnameText.getText().toString();
                    // The local contact is changed before saveContact because setPerson sends the
                    // whole mContactDto. A failed save loads the server's copy again.
                    mContactDto.setFirstName(firstname);
                    mContactDto.setLastName(lastname);
                    saveContact();
                    // These run right after the save is started rather than in its success
                    // handler, so the session name and any UserUpdatedEvent listeners see the new
                    // name whatever the server answers.
                    SessionManager.getInstance().setFullname(firstname, lastname);
                    EventBus.getDefault().post(new UserUpdatedEvent());

                }
            });

            alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });

            alert.show();
            firstnameText.requestFocus();
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        }
    }

    /**
     * Edits one field of the loaded contact following the name dialog's pattern, but without the
     * session update or event.
     */
    private void handleEmailClicked() {

        if (mContactDto == null) {
            Toast.makeText(SettingsActivity.this, R.string.toast_settings_not_loaded, Toast.LENGTH_SHORT).show();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            // Get custom dialog layout and set into alert view
            alert.setTitle("Update Email");
            View view = layoutInflater.inflate(R.layout.dialog_update_email, null);
            alert.setView(view);

            final VeldevexEditText emailText = (VeldevexEditText) view.findViewById(R.id.settings_email_text);

            emailText.setText(mContactDto.getEmail());

            alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // Only the email changes in mContactDto; saveContact still sends every field
                    // as last loaded or edited.
                    mContactDto.setEmail(emailText.getText().toString());
                    saveContact();

                }
            });

            alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });

            alert.show();
            emailText.requestFocus();
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        }
    }

    private void handleMobileClicked() {

        if (mContactDto == null) {
            Toast.makeText(SettingsActivity.this, R.string.toast_settings_not_loaded, Toast.LENGTH_SHORT).show();
        } else {

            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            // Get custom dialog layout and set into alert view
            alert.setTitle("Update Mobile");
            View view = layoutInflater.inflate(R.layout.dialog_update_mobile, null);
            alert.setView(view);

            final VeldevexEditText mobileText = (VeldevexEditText) view.findViewById(R.id.settings_mobile_text);

            mobileText.setText(mContactDto.getMobile());

            alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // As with email, the mobile number is written into the shared contact and the
                    // whole contact is sent.
                    mContactDto.setMobile(mobileText.getText().toString());
                    saveContact();

                }
            });

            alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            });

            alert.show();
            mobileText.requestFocus();
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        }
    }


    // Save Contact
    // ------------

    private void saveContact() {

        // A new callback is built for each save; success redraws the rows and failure shows a
        // toast and reloads.
        RunnableCallback<RestResponseDto> saveContactCallback = new RunnableCallback<RestResponseDto>() {
            @Override
            public void success(RestResponseDto result, Response response) {
                handleSaveSettingsSuccess(result);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleSaveSettingsFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                // mContactDto is read when the call is made, so the request carries every field
                // edited up to that moment rather than a copy taken when saveContact ran.
                VeldevexApplication.getContext().getRestService().setPerson(mContactDto, wrapperCallback);
            }
        };
        VeldevexApplication.callRestService(saveContactCallback);
    }


    // Change Password
    // ----------------

    private void changePassword(String oldPassword, final String newPassword) {

        // Final so makeCall can capture it; the user id is read from the session at call time.
        final PasswordResetRequestDto passwordResetRequestDto = new PasswordResetRequestDto();
        passwordResetRequestDto.setOldPassword(oldPassword);
        passwordResetRequestDto.setNewPassword(newPassword);

        RunnableCallback<RestResponseDto> changePasswordCallback = new RunnableCallback<RestResponseDto>() {
            @Override
            public void success(RestResponseDto result, Response response) {
                // newPassword is passed on so that a successful change can log in with it.
                handleChangePasswordSuccess(result, newPassword);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleChangePasswordFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                 VeldevexApplication.getContext().getRestService().changePassword(
                         SessionManager.getInstance().getUserId(),
                         passwordResetRequestDto, wrapperCallback);
            }
        };
        VeldevexApplication.callRestService(changePasswordCallback);
    }

    private void handleChangePasswordSuccess(RestResponseDto result, String password) {

        // The status is compared as a string: "200" means changed and starts a new login, "400"
        // means the old password was wrong, and any other status shows nothing.
        if(result.getStatus().equals("200")) { //Password changed
            Toast.makeText(SettingsActivity.this, "Password updated", Toast.LENGTH_LONG).show();

            //Need to re-authenticate with the new password
            LoginDto loginDto = SessionManager.getInstance().createLoginDto(SessionManager.getInstance().getUsername(), password);

            // A successful login replaces the session through createLoginSession; a failed one
            // returns without touching the current session.
            Callback<LoginSuccessDto> loginCallback = new Callback<LoginSuccessDto>() {
                @Override
                public void success(LoginSuccessDto result, Response response) {
                    SessionManager.getInstance().createLoginSession(result);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    return;
                }
            };
            // This login goes straight to the REST service rather than through callRestService.
            VeldevexApplication.getContext().getRestService().login(loginDto, loginCallback);
        }

        if(result.getStatus().equals("400")){ //Old password incorrect
            Toast.makeText(SettingsActivity.this, "Incorrect old password", Toast.LENGTH_LONG).show();
        }
    }

    private void handleChangePasswordFailure(RetrofitError retrofitError) {

        // Reached on a transport or server error; a reply carrying status "400" goes to
        // handleChangePasswordSuccess instead.
        Toast.makeText(SettingsActivity.this, "Password failed to update. Please try again", Toast.LENGTH_LONG).show();

    }

    // Success/Failure Callbacks
    // ------------------------

    private void handleLoadDataSuccess(ContactDto contactDto) {
        mContactDto = contactDto;
        // The loaded credit balance goes to CreditManager as well as into the credits row.
        CreditManager.getInstance().setCurrentCredits(contactDto.getCredit(), true);
        displayContact();
    }

    private void displayContact() {
        // The username and credits are shown as hints, the editable fields as data.
        usernameSettingsRow.setHint(mContactDto.getUsername());
        nameSettingsRow.setData(mContactDto.getFirstName() + " " + mContactDto.getLastName());
        emailSettingsRow.setData(mContactDto.getEmail());
        mobileSettingsRow.setData(mContactDto.getMobile());

        // A null credit shows as "0"; a credit of 25 shows "25".
        String creditText = (mContactDto.getCredit() != null) ? mContactDto.getCredit().toString() : "0";

        creditsSettingsRow.setHint(creditText);
    }

    private void handleLoadDataFailure(RetrofitError error) {

        // Only a toast is shown; mContactDto keeps its previous value, which is null after a
        // failed first load, so the contact dialogs stay blocked until a load succeeds.
        Toast.makeText(SettingsActivity.this, R.string.toast_settings_not_loaded, Toast.LENGTH_SHORT).show();
    }

    private void handleSaveSettingsSuccess(RestResponseDto result) {
        // Redraws from mContactDto, which already holds the saved edit; the response body is not
        // read.
        displayContact();
    }

    /**
     * The server did not store the edit: the user is told, and the contact is loaded again so the
     * rows and the next save hold the server's copy.
     */
    private void handleSaveSettingsFailure(RetrofitError error) {
        Toast.makeText(SettingsActivity.this, "Settings failed to update. Please try again", Toast.LENGTH_LONG).show();
        loadData();
    }

}
