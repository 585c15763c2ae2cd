/*
 * Drives the group screens end to end under Robolectric against the server the app reaches through
 * its REST service. Users and friendships are made first. openApp then starts the launcher so
 * FriendManager and GroupManager hold the expected counts, and the tests build activities directly
 * and click their views. groupsOf reads a user's groups straight from the server so each UI step
 * can be checked against stored state, rows renders every adapter position to read the shown text,
 * and longPressAndDelete performs the long-press-then-delete gesture on either the groups list or
 * a friends list.
 */
package com.veldevex.androidapp.jobs;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.components.activities.CreateGroupActivity;
import com.veldevex.androidapp.components.activities.GroupMembersActivity;
import com.veldevex.androidapp.components.activities.GroupsActivity;
import com.veldevex.androidapp.components.activities.LauncherActivity;
import com.veldevex.androidapp.components.activities.SelectGroupActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 12 and 13: groups (list, create, delete) and a group's members (list, add, remove), and
 * picking a group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest extends AppTestBase {

    /**
     * Starts the app with the person's stored session and an empty address book on the host; the
     * launcher's preload brings their friends and groups.
     */
    static LauncherActivity openApp(LoginSuccessDto who, int friends, int groups) {
        // The contacts field is static and outlives each test, so clearing it before the provider
        // is registered keeps address-book rows from an earlier test out of this one.
        FriendsTest.AddressBook.contacts = new String[0][];
        Robolectric.setupContentProvider(FriendsTest.AddressBook.class, ContactsContract.AUTHORITY);
        // The session is stored before the launcher is built, because the launcher's preload runs
        // during setup and loads data for whoever is logged in.
        useSession(who);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Both counts must match at once, and the expected counts must be exact. For example,
        // openApp(me, 2, 0) needs exactly two friends and no groups, and any other count keeps
        // this condition false.
        waitFor("the friends and groups", () -> FriendManager.getInstance().getFriends(false).size() == friends
                && GroupManager.getInstance().getGroups(false).size() == groups);
        return launcher;
    }

    /**
     * Asks the server, not GroupManager, so the assertions see what was actually stored rather
     * than the app's cache.
     */
    static List<FriendGroupDto> groupsOf(LoginSuccessDto who) {
        return AppTestBase.<List<FriendGroupDto>>call(who, cb -> VeldevexApplication.getContext().getRestService().getGroups(who.getPartyId(), cb));
    }

    /**
     * Builds each row through the adapter's getView with no recycled view instead of reading the
     * ListView's children, so every item is seen even if the list was never laid out. The result
     * keeps adapter order.
     */
    private static List<String> rows(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return out;
    }

    /** Long-presses the row with the given id, then taps the delete button it shows. */
    private static void longPressAndDelete(ListView list, long id) {
        // The id must be in the adapter: the scan has no upper bound and stops only on a match.
        int pos = 0;
        while (list.getAdapter().getItemId(pos) != id) pos++;
        // The listener is called directly with a null view, so the adapter must remember the
        // long-pressed position itself. The row is then rendered afresh to reach the delete button
        // it now shows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, id);
        View row = list.getAdapter().getView(pos, null, list);
        // One helper serves both lists, so the button id is chosen by the list's id:
        // groups_list_view rows use row_group_delete_button, and any other list uses
        // row_friend_delete_button.
        View delete = row.findViewById(list.getId() == R.id.groups_list_view ? R.id.row_group_delete_button : R.id.row_friend_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
    }

    @Test
    public void createAGroupWithChosenFriendsSeeItListedAndDeleteIt() {
        LoginSuccessDto me = createUser("Gus"), hal = createUser("Hal"), ivy = createUser("Ivy");
        befriend(me, hal);
        befriend(me, ivy);
        openApp(me, 2, 0);
        // The controller is kept so this screen can be paused and resumed later, as it is on
        // return from CreateGroupActivity.
        ActivityController<GroupsActivity> groupsController = Robolectric.buildActivity(GroupsActivity.class).setup();
        GroupsActivity groups = groupsController.get();
        groups.findViewById(R.id.header_right_button).performClick();
        CreateGroupActivity create = next(groups, CreateGroupActivity.class);
        ListView friends = create.findViewById(R.id.friends_list_view);
        // Both friends, Hal and Ivy, must be offered before one is chosen.
        waitFor("the friends to choose from", () -> friends.getAdapter().getCount() == 2);

        // Saving with no name at all is refused on the device with a toast, and the screen stays
        // open.
        create.findViewById(R.id.header_right_button).performClick();
        assertEquals("Please enter a group name", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        ((EditText) create.findViewById(R.id.new_group_name_text)).setText("  ");
        create.findViewById(R.id.header_right_button).performClick();
        settle();   // the server refuses a blank name, and the screen stays open
        assertFalse(create.isFinishing());
        // Checking the server shows the blank-name attempt stored nothing, not only that the
        // screen stayed open.
        assertEquals(0, groupsOf(me).size());

        ((EditText) create.findViewById(R.id.new_group_name_text)).setText("Climbers");
        // Hal's row is found by username, because the test does not fix the adapter's order. Only
        // Hal is chosen, so the stored friend ids must be exactly his party id.
        int halPos = rows(friends, R.id.row_friend_username_text).indexOf(hal.getUsername());
        friends.performItemClick(null, halPos, friends.getAdapter().getItemId(halPos));
        create.findViewById(R.id.header_right_button).performClick();
        waitFor("the screen to close", create::isFinishing);
        // get(0) relies on Climbers being the user's only group.
        FriendGroupDto group = groupsOf(me).get(0);
        assertEquals("Climbers", group.getName());
        assertEquals(Collections.singleton(hal.getPartyId()), group.getFriendIds());

        groupsController.pause().resume();   // back on the groups screen
        ListView list = groups.findViewById(R.id.groups_list_view);
        // Exactly one row, Climbers, must be shown; any extra row keeps this false.
        waitFor("the new group in the list", () -> rows(list, R.id.row_group_name_text).equals(Arrays.asList("Climbers")));
        longPressAndDelete(list, group.getId());
        waitFor("the group to leave the list", () -> list.getAdapter().getCount() == 0);
        assertEquals(0, groupsOf(me).size());
        // Besides the server, the app's GroupManager must no longer return the deleted group.
        assertNull(GroupManager.getInstance().getGroup(group.getId(), false));
    }

    @Test
    public void openAGroupAddMembersRemoveOneAndPickGroups() {
        LoginSuccessDto me = createUser("Jo"), kim = createUser("Kim"), lea = createUser("Lea");
        befriend(me, kim);
        befriend(me, lea);
        // The group is made straight through the REST service with Kim as its only member, so the
        // screens start from an existing group.
        FriendGroupDto in = new FriendGroupDto();
        in.setName("Band");
        in.setFriendIds(new HashSet<>(Collections.singleton(kim.getPartyId())));
        AppTestBase.<RestResponseDto>call(me, cb -> VeldevexApplication.getContext().getRestService().createGroup(me.getPartyId(), in, cb));
        // The server assigns the id. It is kept to compare with the id the picker returns at the
        // end.
        int groupId = groupsOf(me).get(0).getId();
        // Two friends and one group must be loaded before any screen opens.
        openApp(me, 2, 1);

        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class).setup().get();
        ListView groupList = groups.findViewById(R.id.groups_list_view);
        waitFor("the group", () -> groupList.getAdapter().getCount() == 1);
        // Tapping the only group opens its members screen.
        groupList.performItemClick(null, 0, groupList.getAdapter().getItemId(0));
        GroupMembersActivity members = next(groups, GroupMembersActivity.class);
        ListView list = members.findViewById(R.id.friends_list_view);
        waitFor("the member Kim", () -> rows(list, R.id.row_friend_username_text).equals(Arrays.asList(kim.getUsername())));

        // The header button turns the members list into a choice among all friends, so the count
        // rises from one to two.
        members.findViewById(R.id.header_right_button).performClick();
        waitFor("all friends to choose from", () -> list.getAdapter().getCount() == 2);
        int leaPos = rows(list, R.id.row_friend_username_text).indexOf(lea.getUsername());
        // Here the friend's party id is passed as the row id.
        list.performItemClick(null, leaPos, lea.getPartyId());
        members.findViewById(R.id.header_right_button).performClick();
        // The condition needs both the server, holding two friend ids, and the list, showing two
        // members, before the test goes on.
        waitFor("Kim and Lea in the group", () -> groupsOf(me).get(0).getFriendIds().size() == 2 && list.getAdapter().getCount() == 2);

        // Kim is found by party id, so the members adapter's item ids must be party ids.
        longPressAndDelete(list, kim.getPartyId());
        waitFor("Kim out of the group", () -> rows(list, R.id.row_friend_username_text).equals(Arrays.asList(lea.getUsername())));
        assertEquals(Collections.singleton(lea.getPartyId()), groupsOf(me).get(0).getFriendIds());

        SelectGroupActivity pick = Robolectric.buildActivity(SelectGroupActivity.class,
                new Intent().putExtra("INTENT_PARAM_SHOW_NO_GROUP", true)).setup().get();
        pick.findViewById(R.id.no_group_layout).performClick();
        // With INTENT_PARAM_SHOW_NO_GROUP set, choosing the no-group row returns -1. That differs
        // from the default 0 given to getLongExtra, so a result without the extra fails this
        // check.
        assertEquals(-1L, shadowOf(pick).getResultIntent().getLongExtra("INTENT_PARAM_GROUP_ID", 0));
        // A second picker is built without the extra, and its no-group row must be hidden.
        pick = Robolectric.buildActivity(SelectGroupActivity.class).setup().get();
        assertEquals(View.GONE, pick.findViewById(R.id.no_group_layout).getVisibility());
        FriendGroupDto art = new FriendGroupDto();   // made on another device; the groups' refresh brings it
        art.setName("Art");
        AppTestBase.<RestResponseDto>call(me, cb -> VeldevexApplication.getContext().getRestService().createGroup(me.getPartyId(), art, cb));
        // This refresh is what brings Art into the picker that is already open.
        GroupManager.getInstance().refreshGroups();
        ViewGroup rows = pick.findViewById(R.id.groups_list_view);
        // The picker's rows are the direct children of its list view. Two children means both
        // groups are shown, with Band expected second, after Art.
        waitFor("the rows of Art and Band", () -> rows.getChildCount() == 2);
        View band = rows.getChildAt(1);
        assertEquals("Band", ((TextView) band.findViewById(R.id.row_group_name_text)).getText().toString());
        band.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // The int id the server gave Band is compared as a long with the id the picker returns.
        assertEquals(groupId, shadowOf(pick).getResultIntent().getLongExtra("INTENT_PARAM_GROUP_ID", 0));
    }
}
