/*
 * Checks the launcher's three starts. With no stored session it shows the login form, and after a
 * successful login it starts MainActivity and finishes. A wrong password leaves it open with a
 * toast, and a stored session sends it to MainActivity during setup. SessionManager's singleton is
 * read to confirm whether a login took hold.
 */
package com.veldevex.androidapp.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.components.activities.LauncherActivity;
import com.veldevex.androidapp.components.activities.MainActivity;
import com.veldevex.androidapp.util.os.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 3: the start screen, and logging in from it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppTestBase {

    @Test
    public void withoutASessionTheLauncherShowsTheLoginFormAndGoodCredentialsOpenTheTimeline() {
        LoginSuccessDto user = createUser("Ann");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Without a session the launcher starts nothing during setup.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.login_button).getVisibility());

        ((EditText) launcher.findViewById(R.id.username_text)).setText(user.getUsername());
        ((EditText) launcher.findViewById(R.id.password_text)).setText("secret");
        launcher.findViewById(R.id.login_button).performClick();
        // The login answers asynchronously. The launcher finishing is the sign it succeeded, and
        // only then is the started intent read.
        waitFor("the timeline", () -> launcher.isFinishing());

        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(SessionManager.getInstance().isLoggedIn());
        // The session stores the server's party id as an int, so the Integer is unboxed for the
        // comparison.
        assertEquals(user.getPartyId().intValue(), SessionManager.getInstance().getUserId());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The menu's full name arrives after MainActivity starts; the user made as Ann is expected
        // to show as Ann Tester.
        waitFor("the menu's name", () -> "Ann Tester".equals(((TextView) main.findViewById(R.id.slide_menu_user_full_name)).getText().toString()));
    }

    @Test
    public void badCredentialsSayLoginFailed() {
        LoginSuccessDto user = createUser("Bob");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((EditText) launcher.findViewById(R.id.username_text)).setText(user.getUsername());
        ((EditText) launcher.findViewById(R.id.password_text)).setText("wrong");
        launcher.findViewById(R.id.login_button).performClick();

        waitFor("the toast", () -> "Login Failed".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login neither finishes the launcher nor stores a session.
        assertFalse(launcher.isFinishing());
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void withAStoredSessionTheLauncherGoesStraightToTheTimeline() {
        useSession(createUser("Cid"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();

        // No waitFor here: with a session already stored, the launcher starts MainActivity during
        // setup itself.
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }
}
