/*
 * Exercises SettingsActivity against the server. A user is created and stored as the session, and
 * the screen counts as open once its name row shows that user's full name. Rows are then edited
 * through their alert dialogs, each saved change is checked on the server through
 * AccountTest.person, and refusals are checked through toasts. Other tests cover the password
 * change and new login, the avatar upload, unregistering the avatar views from EventBus on
 * destroy, and SelectImageSourceActivity's handling of gallery and camera results.
 */
package com.veldevex.androidapp.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.components.activities.SelectImageSourceActivity;
import com.veldevex.androidapp.components.activities.SettingsActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.os.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the profile from the server, changing name, email, mobile, password and avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /**
     * The same text ids appear in several rows, so the row is found first and the text view is
     * looked up inside it.
     */
    private static String row(SettingsActivity s, int rowId, int textId) {
        return ((TextView) s.findViewById(rowId).findViewById(textId)).getText().toString();
    }

    private static SettingsActivity openSettings(String fullName) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The name row shows the full name only once the profile has come from the server, so this
        // marks the screen as ready. A wrong fullName keeps the condition false.
        waitFor("the profile", () -> fullName.equals(row(settings, R.id.name_settings_row, R.id.settings_data_text)));
        return settings;
    }

    /** Clicks the row, types the texts into the dialog's fields and presses OK. */
    private static void edit(SettingsActivity s, int rowId, int[] fields, String... texts) {
        // The dialog is taken as the latest alert dialog, so it must be the one this click opened.
        // Fields and texts pair up by index, and there must be at least as many texts as fields.
        s.findViewById(rowId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the OK handler posted before the caller checks toasts
        // or views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProfileComesFromTheServerAndNameEmailAndMobileAreSavedThere() {
        LoginSuccessDto user = createUser("Sue");
        useSession(user);
        CreditTransactionDto credit = new CreditTransactionDto();
        // 30 credits are added on the server first, so the credit row and the menu badge have a
        // known value to show.
        credit.setAmount(30);
        AppTestBase.<RestResponseDto>call(cb -> VeldevexApplication.getContext().getRestService().addCredit(user.getPartyId(), credit, cb));

        SettingsActivity settings = openSettings("Sue Tester");
        assertEquals(user.getUsername(), row(settings, R.id.username_settings_row, R.id.settings_hint_text));
        assertEquals(user.getUsername() + "@mail.test", row(settings, R.id.email_settings_row, R.id.settings_data_text));
        String mobile = row(settings, R.id.mobile_settings_row, R.id.settings_data_text);
        // Only the prefix of the generated mobile number is checked.
        assertTrue(mobile.startsWith("07"));
        assertEquals("30", row(settings, R.id.credits_settings_row, R.id.settings_hint_text));
        assertEquals("30", ((TextView) settings.findViewById(R.id.slide_menu_credits_badge_text)).getText().toString());

        edit(settings, R.id.name_settings_row, new int[]{R.id.settings_firstname_text, R.id.settings_lastname_text}, "Susan", "Smith");
        // The menu name changes right after OK, before the server has been checked.
        assertEquals("Susan Smith", ((TextView) settings.findViewById(R.id.slide_menu_user_full_name)).getText().toString());
        waitFor("the name on the server", () -> "Susan".equals(AccountTest.person(user.getPartyId()).getFirstName()));
        edit(settings, R.id.email_settings_row, new int[]{R.id.settings_email_text}, "susan@mail.test");
        waitFor("the email on the server", () -> "susan@mail.test".equals(AccountTest.person(user.getPartyId()).getEmail()));
        edit(settings, R.id.mobile_settings_row, new int[]{R.id.settings_mobile_text}, "0799");
        waitFor("the mobile on the server", () -> "0799".equals(AccountTest.person(user.getPartyId()).getMobile()));

        // A fresh screen must load the saved name, email and mobile from the server.
        SettingsActivity reopened = openSettings("Susan Smith");
        assertEquals("susan@mail.test", row(reopened, R.id.email_settings_row, R.id.settings_data_text));
        assertEquals("0799", row(reopened, R.id.mobile_settings_row, R.id.settings_data_text));

        changePasswordElsewhere(user);   // the server now refuses the app's save, and the user is told
        edit(reopened, R.id.mobile_settings_row, new int[]{R.id.settings_mobile_text}, "0700");
        waitFor("the refusal", () -> ShadowToast.showedToast("Settings failed to update. Please try again"));
    }

    @Test
    public void changingThePasswordChecksTheConfirmationAndTheOldPasswordThenLogsInAgain() {
        LoginSuccessDto user = createUser("Pat");
        useSession(user);
        SettingsActivity settings = openSettings("Pat Tester");
        int[] fields = {R.id.settings_old_password_text, R.id.settings_new_password_text, R.id.settings_new_password_confirm_text};

        edit(settings, R.id.password_settings_row, fields, "secret", "new1", "new2");
        // Mismatched new passwords are refused on the device, so the toast is there right after
        // edit, with no waiting.
        assertEquals("Passwords do not match. Please try again", ShadowToast.getTextOfLatestToast());

        edit(settings, R.id.password_settings_row, fields, "wrong", "new1", "new1");
        // A wrong old password needs the server's answer, so the toast is waited for.
        waitFor("the refusal", () -> "Incorrect old password".equals(ShadowToast.getTextOfLatestToast()));

        // secret is the password the user was created with, so this change succeeds.
        edit(settings, R.id.password_settings_row, fields, "secret", "new1", "new1");
        waitFor("the change", () -> "Password updated".equals(ShadowToast.getTextOfLatestToast()));
        // After the change the app logs in again. The stored session id then differs from the
        // original login's token, while the user id stays the same.
        waitFor("the new login", () -> !user.getAuthorizationToken().equals(SessionManager.getInstance().getSessionId().get()));
        assertEquals(user.getPartyId().intValue(), SessionManager.getInstance().getUserId());
    }

    @Test
    public void aNewAvatarIsCroppedUploadedAndShownInTheMenu() throws Exception {
        LoginSuccessDto user = createUser("Ava");
        useSession(user);
        SettingsActivity settings = openSettings("Ava Tester");
        ImageView menuAvatar = settings.findViewById(R.id.slide_menu_avatar);
        // Width 320 is what marks the new avatar, so the menu avatar must have a different width
        // before the pick.
        assertFalse(((BitmapDrawable) menuAvatar.getDrawable()).getBitmap().getWidth() == 320);

        AccountTest.pickAvatar(settings, R.id.avatar_settings_row);
        // The cropped picture is 320 pixels wide and appears in the menu at once, before the
        // upload has finished.
        assertEquals(320, ((BitmapDrawable) menuAvatar.getDrawable()).getBitmap().getWidth());
        waitFor("the avatar on the server", () -> AccountTest.person(user.getPartyId()).getAvatarId() != null);
        // The avatar stored on the server has the same 320-pixel width.
        assertEquals(320, AccountTest.uploadedAvatar(user.getPartyId()).getWidth());
    }

    @Test
    public void avatarsLeaveTheEventBusWhenTheirScreenCloses() {
        useSession(createUser("Cleo"));
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        View rowAvatar = screen.get().findViewById(R.id.avatar_settings_row).findViewById(R.id.settings_avatar_widget);
        View menuAvatar = screen.get().findViewById(R.id.slide_menu_avatar);
        // Both avatar views register on the default EventBus while the screen lives, and both must
        // be unregistered once it is destroyed.
        assertTrue(EventBus.getDefault().isRegistered(rowAvatar) && EventBus.getDefault().isRegistered(menuAvatar));
        screen.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(rowAvatar) || EventBus.getDefault().isRegistered(menuAvatar));
    }

    @Test
    public void aGalleryPickThatIsNoPictureChangesNothingAndACameraPhotoOutlivesTheScreensRecreation() throws Exception {
        useSession(createUser("Cam"));
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // as on a device, a text file decodes to no picture
        ActivityController<SelectImageSourceActivity> select = Robolectric.buildActivity(SelectImageSourceActivity.class).setup();
        View done = select.get().findViewById(R.id.done_button);
        // The gallery provider is registered under MediaStore's authority, so the picked URI
        // resolves to the path in AccountTest.Gallery.picture.
        Robolectric.buildContentProvider(AccountTest.Gallery.class).create(MediaStore.AUTHORITY);
        File text = new File(select.get().getCacheDir(), "notes.txt");
        Files.write(text.toPath(), "no picture".getBytes());
        // Each case answers the gallery intent with image 1. Neither a null path nor a file that
        // is no picture may reveal the done button.
        for (String picked : new String[]{null, text.getAbsolutePath()}) {   // an entry with no file, then a text file
            AccountTest.Gallery.picture = picked;
            select.get().findViewById(R.id.select_gallery_button).performClick();
            shadowOf(select.get()).receiveResult(shadowOf(select.get()).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
            assertEquals(View.GONE, done.getVisibility());
        }

        ResolveInfo camera = new ResolveInfo();   // the host's camera app
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registering a resolver for ACTION_IMAGE_CAPTURE gives the camera button an app to start.
        shadowOf(select.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The app creates its photo file in this directory before starting the camera, so the
        // directory must exist.
        pictures.mkdirs();
        select.get().findViewById(R.id.select_camera_button).performClick();
        Intent shot = shadowOf(select.get()).getNextStartedActivityForResult().intent;
        // The only file in the directory is the one the app created for the camera, and an 800 by
        // 600 JPEG is written into it as a camera would.
        try (FileOutputStream os = new FileOutputStream(pictures.listFiles()[0])) {   // the camera's photo
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        select.recreate();   // the system needed the memory while the camera was in front
        // The result reaches the recreated activity with an empty intent, so the photo must be
        // found from what the activity kept across recreation, not from the result data.
        shadowOf(select.get()).receiveResult(shot, Activity.RESULT_OK, new Intent());
        // A visible done button shows that the photo was found and decoded.
        assertEquals(View.VISIBLE, select.get().findViewById(R.id.done_button).getVisibility());
    }
}
