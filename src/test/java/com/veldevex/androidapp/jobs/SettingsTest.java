package com.veldevex.androidapp.jobs;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.components.activities.SettingsActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.os.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: the profile from the server, changing name, email, mobile, password and avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    private static String row(SettingsActivity s, int rowId, int textId) {
        return ((TextView) s.findViewById(rowId).findViewById(textId)).getText().toString();
    }

    private static SettingsActivity openSettings(String fullName) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor("the profile", () -> fullName.equals(row(settings, R.id.name_settings_row, R.id.settings_data_text)));
        return settings;
    }

    /** Clicks the row, types the texts into the dialog's fields and presses OK. */
    private static void edit(SettingsActivity s, int rowId, int[] fields, String... texts) {
        s.findViewById(rowId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theProfileComesFromTheServerAndNameEmailAndMobileAreSavedThere() {
        LoginSuccessDto user = createUser("Sue");
        useSession(user);
        CreditTransactionDto credit = new CreditTransactionDto();
        credit.setAmount(30);
        AppTestBase.<RestResponseDto>call(cb -> VeldevexApplication.getContext().getRestService().addCredit(user.getPartyId(), credit, cb));

        SettingsActivity settings = openSettings("Sue Tester");
        assertEquals(user.getUsername(), row(settings, R.id.username_settings_row, R.id.settings_hint_text));
        assertEquals(user.getUsername() + "@mail.test", row(settings, R.id.email_settings_row, R.id.settings_data_text));
        String mobile = row(settings, R.id.mobile_settings_row, R.id.settings_data_text);
        assertTrue(mobile.startsWith("07"));
        assertEquals("30", row(settings, R.id.credits_settings_row, R.id.settings_hint_text));
        assertEquals("30", ((TextView) settings.findViewById(R.id.slide_menu_credits_badge_text)).getText().toString());

        edit(settings, R.id.name_settings_row, new int[]{R.id.settings_firstname_text, R.id.settings_lastname_text}, "Susan", "Smith");
        assertEquals("Susan Smith", ((TextView) settings.findViewById(R.id.slide_menu_user_full_name)).getText().toString());
        waitFor("the name on the server", () -> "Susan".equals(AccountTest.person(user.getPartyId()).getFirstName()));
        edit(settings, R.id.email_settings_row, new int[]{R.id.settings_email_text}, "susan@mail.test");
        waitFor("the email on the server", () -> "susan@mail.test".equals(AccountTest.person(user.getPartyId()).getEmail()));
        edit(settings, R.id.mobile_settings_row, new int[]{R.id.settings_mobile_text}, "0799");
        waitFor("the mobile on the server", () -> "0799".equals(AccountTest.person(user.getPartyId()).getMobile()));

        SettingsActivity reopened = openSettings("Susan Smith");
        assertEquals("susan@mail.test", row(reopened, R.id.email_settings_row, R.id.settings_data_text));
        assertEquals("0799", row(reopened, R.id.mobile_settings_row, R.id.settings_data_text));
    }

    @Test
    public void changingThePasswordChecksTheConfirmationAndTheOldPasswordThenLogsInAgain() {
        LoginSuccessDto user = createUser("Pat");
        useSession(user);
        SettingsActivity settings = openSettings("Pat Tester");
        int[] fields = {R.id.settings_old_password_text, R.id.settings_new_password_text, R.id.settings_new_password_confirm_text};

        edit(settings, R.id.password_settings_row, fields, "secret", "new1", "new2");
        assertEquals("Passwords do not match. Please try again", ShadowToast.getTextOfLatestToast());

        edit(settings, R.id.password_settings_row, fields, "wrong", "new1", "new1");
        waitFor("the refusal", () -> "Incorrect old password".equals(ShadowToast.getTextOfLatestToast()));

        edit(settings, R.id.password_settings_row, fields, "secret", "new1", "new1");
        waitFor("the change", () -> "Password updated".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("the new login", () -> !user.getAuthorizationToken().equals(SessionManager.getInstance().getSessionId().get()));
        assertEquals(user.getPartyId().intValue(), SessionManager.getInstance().getUserId());
    }

    @Test
    public void aNewAvatarIsCroppedUploadedAndShownInTheMenu() throws Exception {
        LoginSuccessDto user = createUser("Ava");
        useSession(user);
        SettingsActivity settings = openSettings("Ava Tester");
        ImageView menuAvatar = settings.findViewById(R.id.slide_menu_avatar);
        assertFalse(((BitmapDrawable) menuAvatar.getDrawable()).getBitmap().getWidth() == 320);

        AccountTest.pickAvatar(settings, R.id.avatar_settings_row);
        assertEquals(320, ((BitmapDrawable) menuAvatar.getDrawable()).getBitmap().getWidth());
        waitFor("the avatar on the server", () -> AccountTest.person(user.getPartyId()).getAvatarId() != null);
        assertEquals(320, AccountTest.uploadedAvatar(user.getPartyId()).getWidth());
    }

    @Test
    public void avatarsLeaveTheEventBusWhenTheirScreenCloses() {
        useSession(createUser("Cleo"));
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        View rowAvatar = screen.get().findViewById(R.id.avatar_settings_row).findViewById(R.id.settings_avatar_widget);
        View menuAvatar = screen.get().findViewById(R.id.slide_menu_avatar);
        assertTrue(EventBus.getDefault().isRegistered(rowAvatar) && EventBus.getDefault().isRegistered(menuAvatar));
        screen.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(rowAvatar) || EventBus.getDefault().isRegistered(menuAvatar));
    }
}
