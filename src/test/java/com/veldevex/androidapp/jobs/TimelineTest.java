/*
 * Follows the timeline from Ned's side. Ola befriending him produces one server entry, which
 * MainActivity lists with the guide still shown and the badge at 1. Two more friendships make
 * three entries, which hides the guide, and a fresh MainActivity shows a badge of 2. Rows are
 * compared as text built by names, and a click on Ola's row is checked for the FriendActivity
 * intent and its friend id.
 */
package com.veldevex.androidapp.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.components.activities.FriendActivity;
import com.veldevex.androidapp.components.activities.LauncherActivity;
import com.veldevex.androidapp.components.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 21: the timeline lists the server's entries, shows the guide while there are two or fewer,
 * resets its badge when opened, and a row opens the friend it names.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest extends AppTestBase {

    /**
     * Inflates each adapter row afresh with no recycled view and joins its friend name and event
     * type with a space, for example Ola Tester followed by the friendship string.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.row_timeline_friend_name_text)).getText() + " "
                    + ((TextView) row.findViewById(R.id.row_timeline_event_type_text)).getText());
        }
        return out;
    }

    @Test
    public void entriesFromTheServerGuideBadgeAndARowOpensItsFriend() {
        LoginSuccessDto me = createUser("Ned"), ola = createUser("Ola");
        befriend(ola, me);
        LauncherActivity launcher = GroupsTest.openApp(me, 1, 0);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.timeline_list_view);
        // The friendship label is read from resources so the comparison follows the string the
        // rows use.
        String friendship = main.getString(R.string.row_timeline_friendship);
        waitFor("Ola's friendship entry", () -> names(list).equals(List.of("Ola Tester " + friendship)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.guide_layout).getVisibility());
        assertEquals("1", ((TextView) main.findViewById(R.id.slide_menu_timeline_badge_text)).getText().toString());

        befriend(me, createUser("Pia"));
        befriend(me, createUser("Rex"));
        useSession(me);
        // Built with no intent; the session stored by useSession is what lets it load Ned's
        // timeline.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list2 = again.findViewById(R.id.timeline_list_view);
        waitFor("three entries", () -> list2.getAdapter().getCount() == 3);
        assertEquals(View.GONE, again.findViewById(R.id.guide_layout).getVisibility());
        // The stored count (1) restarted from 0 when the timeline opened: only the two new entries.
        assertEquals("2", ((TextView) again.findViewById(R.id.slide_menu_timeline_badge_text)).getText().toString());

        // The row is found by its text because the order of the three entries is not asserted.
        int olaPos = names(list2).indexOf("Ola Tester " + friendship);
        list2.performItemClick(null, olaPos, list2.getAdapter().getItemId(olaPos));
        Intent friend = shadowOf(again).getNextStartedActivity();
        assertEquals(FriendActivity.class.getName(), friend.getComponent().getClassName());
        // The friend id travels as a long extra, so the Integer party id is widened before
        // comparing. 0 is the default if the extra is absent.
        assertEquals((long) ola.getPartyId(), friend.getLongExtra("INTENT_PARAM_FRIEND_ID", 0));
    }
}
