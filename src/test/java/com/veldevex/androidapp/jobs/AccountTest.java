/*
 * Drives the account screens end to end against the stub server. Activities are built with
 * Robolectric, fields are filled and buttons clicked, and started intents and results are passed
 * along by hand. Helpers read back what the server holds (person, uploadedAvatar) and wait out the
 * launcher's preload so its answers land within the test. pickAvatar walks the avatar flow through
 * the image source screen, a test gallery provider and the crop screen.
 */
package com.veldevex.androidapp.jobs;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.PasswordResetRequestDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.components.activities.ForgottenPasswordActivity;
import com.veldevex.androidapp.components.activities.LauncherActivity;
import com.veldevex.androidapp.components.activities.MainActivity;
import com.veldevex.androidapp.components.activities.RegisterActivity;
import com.veldevex.androidapp.components.activities.SelectImageSourceActivity;
import com.veldevex.androidapp.components.activities.SettingsActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import eu.janmuller.android.simplecropimage.CropImage;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2, 4 and 5: registering (with an avatar), the forgotten password request, logging out; and
 * job 3's re-login of a call that gets 401.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    static ContactDto person(int id) {
        // Asked with whatever session is stored, so callers need a logged-in session first.
        return AppTestBase.<ContactDto>call(cb -> VeldevexApplication.getContext().getRestService().getPerson(id, cb));
    }

    /** Lets the launcher's preload (friends, groups, events, tones) come back within the test. */
    static void preloadDone() {
        waitFor("the preloaded tones", () -> {
            List<DBAlarmTone> tones = AlarmToneManager.getInstance().getAlarmTones(true);
            // The preload counts as done once tones exist and none still needs a download; settle
            // then lets the other preload answers arrive before resetApp clears the singletons.
            return !tones.isEmpty() && tones.stream().noneMatch(DBAlarmTone::isRequiresDownload);
        });
        settle();
    }

    /** The person's picture as the server holds it. */
    static Bitmap uploadedAvatar(int id) {
        Response picture = AppTestBase.<Response>call(cb -> VeldevexApplication.getContext().getRestService().getImage(id, cb));
        // The call is typed as Response, so the raw answer comes back and its body bytes are
        // decoded here.
        byte[] bytes = ((TypedByteArray) picture.getBody()).getBytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Picks a new avatar for the caller as a user does: the avatar click opens SelectImageSourceActivity,
     * the gallery (the host's part: a picked 640x480 picture the test made) gives a picture, crop
     * runs CropImage, and Done hands the picture back to the caller.
     */
    static void pickAvatar(Activity caller, int avatarViewId) throws Exception {
        caller.findViewById(avatarViewId).performClick();
        // The click starts the chooser for a result; the intent is kept so the final result can be
        // delivered against it.
        Intent pick = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(SelectImageSourceActivity.class.getName(), pick.getComponent().getClassName());
        SelectImageSourceActivity select = Robolectric.buildActivity(SelectImageSourceActivity.class, pick).setup().get();

        File picture = new File(caller.getCacheDir(), "gallery.jpg");
        try (FileOutputStream os = new FileOutputStream(picture)) {
            // This 640x480 JPEG in the cache directory is the picture that every gallery query
            // answers with.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        Gallery.picture = picture.getAbsolutePath();
        // Registered under the MediaStore authority so that the image source screen's lookup of
        // the picked URI reaches Gallery.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        select.findViewById(R.id.select_gallery_button).performClick();
        Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The result carries an image URI with id 1; Gallery ignores the id and answers with the
        // test picture.
        shadowOf(select).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));

        select.findViewById(R.id.crop_image_button).performClick();
        Intent cropRequest = shadowOf(select).getNextStartedActivityForResult().intent;
        // Only created, not resumed: the crop screen is expected to have set its result by then,
        // which the next line checks.
        CropImage crop = Robolectric.buildActivity(CropImage.class, cropRequest).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(select).receiveResult(cropRequest, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        select.findViewById(R.id.done_button).performClick();
        assertTrue(select.isFinishing());
        // Done finishes the chooser, and its result code and intent are handed to the caller as if
        // Android had returned them.
        shadowOf(caller).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** The host's media store: every picked image is the picture the test made. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric builds the provider itself; pickAvatar sets it before
         * registering the provider.
         */
        static String picture;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers one row with the file path in the DATA column, whatever the URI, selection
            // or order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{picture});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }   // a media scan finds nothing
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void registeringWithAnAvatarCreatesTheAccountLogsInUploadsTheAvatarAndShowsTheTimeline() throws Exception {
        // The launcher starts registration for a result, which it gets back at the end of the
        // test.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.register_button).performClick();
        Intent registerIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, registerIntent).setup().get();
        pickAvatar(register, R.id.register_avatar_widget);

        String username = unique("reg");
        type(register, R.id.username_text, username);
        type(register, R.id.password_text, "pw1");
        type(register, R.id.firstname_text, "Rita");
        type(register, R.id.lastname_text, "Reg");
        register.findViewById(R.id.register_button).performClick();
        // The email is still empty, so the first click is refused on the screen with the fields
        // toast, read at once with no wait.
        assertEquals(register.getString(R.string.toast_register_fields), ShadowToast.getTextOfLatestToast());

        type(register, R.id.email_text, username + "@mail.test");
        register.findViewById(R.id.register_button).performClick();
        // The second click goes to the server, so the screen finishes only when the answers
        // arrive.
        waitFor("the register screen to close", register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertEquals(username, SessionManager.getInstance().getUsername());
        int id = SessionManager.getInstance().getUserId();
        // The avatar upload may finish after the screen closes, so the test waits until the person
        // record names an avatar.
        waitFor("the avatar on the server", () -> person(id).getAvatarId() != null);
        assertEquals("Rita", person(id).getFirstName());
        // The 640 pixel wide picture is held on the server 320 pixels wide.
        assertEquals(320, uploadedAvatar(id).getWidth());

        shadowOf(launcher).receiveResult(registerIntent, Activity.RESULT_OK, null);
        // Handing RESULT_OK back to the launcher makes it open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        preloadDone();
    }

    @Test
    public void aTakenUsernameShowsTheServersMessage() {
        // Made through REST only, so the app holds no session and the register screen starts
        // logged out.
        LoginSuccessDto taken = createUser("Tak");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.username_text, taken.getUsername());
        type(register, R.id.password_text, "pw");
        type(register, R.id.firstname_text, "T");
        type(register, R.id.lastname_text, "U");
        type(register, R.id.email_text, "t@mail.test");
        register.findViewById(R.id.register_button).performClick();

        String message = "Username " + taken.getUsername() + " is already taken";
        // The server's refusal text appears both as a toast and in the screen's error text, and
        // the screen stays open.
        waitFor("the server's message", () -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(message, ((TextView) register.findViewById(R.id.error_message_text)).getText().toString());
        assertFalse(register.isFinishing());
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void forgottenPasswordChecksTheEmailAndShowsTheServersAnswer() {
        LoginSuccessDto user = createUser("Fay");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.forgotten_password_button).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ForgottenPasswordActivity forgotten = Robolectric.buildActivity(ForgottenPasswordActivity.class, next).setup().get();

        forgotten.findViewById(R.id.send_password_button).performClick();
        // An empty email is refused on the screen itself: the toast is there straight after the
        // click, with no wait.
        assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());

        type(forgotten, R.id.email_text, "nobody@mail.test");
        forgotten.findViewById(R.id.send_password_button).performClick();
        // An unknown address goes to the server, whose message comes back as a toast.
        waitFor("the unknown email answer", () -> "No account is registered with that email address".equals(ShadowToast.getTextOfLatestToast()));

        // createUser's default email is the username at mail.test, so this address belongs to the
        // account just made.
        type(forgotten, R.id.email_text, user.getUsername() + "@mail.test");
        forgotten.findViewById(R.id.send_password_button).performClick();
        waitFor("the reset answer", () -> "Passsword Reset. Please check your email.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logOutClearsTheSessionCancelsTheNextAlarmAndShowsTheLauncher() {
        LoginSuccessDto user = createUser("Lou");
        useSession(user);
        AlarmEventDto alarm = new AlarmEventDto();
        alarm.setAlarmId(1);
        alarm.setLabel("Wake");
        alarm.setFireDateTimeStringUTC("2030-01-07T07:30");
        alarm.setEnabled(true);
        // Repeats weekly on all seven days, so the alarm always has a next firing to schedule.
        alarm.setRepeatWeekly(true);
        alarm.setEverySunday(true); alarm.setEveryMonday(true); alarm.setEveryTuesday(true); alarm.setEveryWednesday(true);
        alarm.setEveryThursday(true); alarm.setEveryFriday(true); alarm.setEverySaturday(true);
        // Made on the server as user; the launcher's preload is expected to fetch it and schedule
        // it with AlarmManager, which the wait below checks.
        AppTestBase.<AlarmEventDto>call(cb -> VeldevexApplication.getContext().getRestService().createEvent(user.getPartyId(), alarm, cb));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AlarmManager alarms = (AlarmManager) launcher.getSystemService(Context.ALARM_SERVICE);
        waitFor("the next alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // With a session stored, the launcher has already started MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();

        main.findViewById(R.id.slide_menu_logout_button).performClick();
        // Logging out takes effect on the click: the session, the stored id and the alarm are
        // checked with no wait.
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertFalse(SessionManager.getInstance().getSessionId().isPresent());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), back.getComponent().getClassName());
        // Exactly these two flags, so the launcher opens as a new task with the old screens
        // removed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, back.getFlags());
        assertTrue(main.isFinishing());
        preloadDone();
    }

    @Test
    public void aCallThatGets401LogsInAgainWithTheStoredTokenAndIsRepeatedOnce() {
        LoginSuccessDto user = createUser("Rex");
        useSession(user);

        // A repeated call that is refused again goes to the caller, with no third try.
        AtomicInteger calls = new AtomicInteger();
        AtomicReference<Object> refused = new AtomicReference<>();
        VeldevexApplication.callRestService(new RunnableCallback<ContactDto>() {
            public void success(ContactDto c, Response r) { refused.set(c); }
            public void failure(RetrofitError e) { refused.set(e); }
            public void makeCall(Callback<ContactDto> cb) {
                calls.incrementAndGet();
                // Expiring inside makeCall also ends the session that the re-login just made, so
                // both tries are refused; two counted calls show one repeat and no third.
                server.expireSessions(); // each session ends before its call arrives
                VeldevexApplication.getContext().getRestService().getPerson(user.getPartyId(), cb);
            }
        });
        waitFor("the second refusal", () -> refused.get() != null);
        assertEquals(2, calls.get());

        // An expired session: the profile loads after logging in again.
        server.expireSessions();

        // After one expiry, the screen's profile request is refused once, logged in again and
        // repeated.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView name = settings.findViewById(R.id.name_settings_row).findViewById(R.id.settings_data_text);
        waitFor("the profile", () -> "Rex Tester".equals(name.getText().toString()));
        String token = SessionManager.getInstance().getSessionId().get();
        // The re-login stored a new token, different from the one that createUser's login gave.
        assertFalse(token.equals(user.getAuthorizationToken()));

        // The password changed elsewhere: the stored token no longer logs in, and the caller gets its 401.
        PasswordResetRequestDto change = new PasswordResetRequestDto();
        change.setOldPassword("secret");
        change.setNewPassword("other");
        // Changed as user with the session the re-login stored; the expiry then ends that session
        // too.
        AppTestBase.<RestResponseDto>call(cb -> VeldevexApplication.getContext().getRestService().changePassword(user.getPartyId(), change, cb));
        server.expireSessions();
        AtomicReference<Object> result = new AtomicReference<>();
        VeldevexApplication.callRestService(new RunnableCallback<ContactDto>() {
            public void success(ContactDto c, Response r) { result.set(c); }
            public void failure(RetrofitError e) { result.set(e); }
            public void makeCall(Callback<ContactDto> cb) { VeldevexApplication.getContext().getRestService().getPerson(user.getPartyId(), cb); }
        });
        waitFor("the refusal", () -> result.get() != null);
        // The caller gets the 401 of its own request, not of the failed login, so both the status
        // and the person URL are checked.
        assertEquals(401, ((RetrofitError) result.get()).getResponse().getStatus());
        assertTrue(((RetrofitError) result.get()).getUrl().endsWith("/person/" + user.getPartyId()));
        // The failed re-login leaves the stored token as it was.
        assertEquals(token, SessionManager.getInstance().getSessionId().get());
    }
}
