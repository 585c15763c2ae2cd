/*
 * Drives the friend screens against the stub server through Robolectric, checking both what the UI
 * shows and what the server reports for each person. Every test makes its own users with person
 * and sets the shared field me. State is seeded through as, which runs one REST call as another
 * person and then restores me's session; statusSeenBy reads friendships back the same way.
 * Address-book tests install AddressBook as the contacts provider, filled from its static rows.
 * Lists are read through their FriendAdapter usernames, and asynchronous work is awaited with
 * waitFor conditions on views or server state.
 */
package com.veldevex.androidapp.jobs;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.FriendshipStatus;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.events.MatchedContactsUpdatedEvent;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.components.activities.AddFriendSelectionActivity;
import com.veldevex.androidapp.components.activities.AddFriendsActivity;
import com.veldevex.androidapp.components.activities.FriendActivity;
import com.veldevex.androidapp.components.activities.FriendsActivity;
import com.veldevex.androidapp.components.activities.MatchFieldActivity;
import com.veldevex.androidapp.components.activities.SelectDateTimeFlowActivity;
import com.veldevex.androidapp.components.activities.SelectGroupActivity;
import com.veldevex.androidapp.components.activities.SendVeldevexActivity;
import com.veldevex.androidapp.components.adapters.FriendAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.mime.TypedFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 to 11: the friends list, friends from the address book, finding a person by email or
 * mobile, and one friend's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppTestBase {

    /**
     * The test's own user. as() switches the session back to it after every call, so each test
     * assigns it before its first as(), request, mobileOf or statusSeenBy call.
     */
    private LoginSuccessDto me;

    @Test
    public void friendsListShowsFriendsAndRequestsAcceptsDeclinesAndDeletes() throws Exception {
        me = person("Meg");
        LoginSuccessDto pal = person("Pal"), asker = person("Ask"), pest = person("Pes");
        // Requests in both directions make Pal a friend, while Ask and Pes stay as incoming
        // requests, so one friend and two pending requests are expected.
        request(pal, me);
        request(me, pal);
        request(asker, me);
        request(pest, me);
        useSession(me);

        FriendsActivity screen = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView friends = screen.findViewById(R.id.friends_list_view);
        ListView requests = screen.findViewById(R.id.friend_requests_list_view);
        waitFor("both lists", () -> usernames(friends).equals(Arrays.asList(pal.getUsername())) && usernames(requests).size() == 2);
        File picture = File.createTempFile("pal", ".jpg");   // Pal's new avatar, the only change
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // Uploaded as Pal; the friends refresh that follows lets the local copy pick up an avatar
        // id. Only that id is checked, not the image on screen.
        as(pal, (Callback<RestResponseDto> cb) -> rest().uploadImage(pal.getPartyId(), "Pal", new TypedFile("image/jpeg", picture), cb));
        FriendManager.getInstance().refreshFriends();
        waitFor("Pal's avatar id", () -> FriendManager.getInstance().getFriend(pal.getPartyId()).getAvatarId() != null);
        // The requests tab shows the requests list and hides the friends list.
        screen.findViewById(R.id.requests_button).performClick();
        assertEquals(View.VISIBLE, requests.getVisibility());
        assertEquals(View.GONE, friends.getVisibility());

        // Each row is found by username because the order of the two requests is not fixed.
        shadowOf(requests).performItemClick(usernames(requests).indexOf(asker.getUsername()));
        // The positive button accepts the request. The result is checked three ways: Ask in the
        // friends list, the toast text, and Ask's own server list showing Meg as APPROVED.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the accepted friend", () -> usernames(friends).contains(asker.getUsername()));
        assertEquals("Friend Request Accepted", ShadowToast.getTextOfLatestToast());
        assertEquals(FriendshipStatus.APPROVED, statusSeenBy(asker, me));

        shadowOf(requests).performItemClick(usernames(requests).indexOf(pest.getUsername()));
        // The negative button declines. The requests list empties because Ask already moved to
        // friends, and Pes's server list then holds no entry for Meg at all, so the status is null
        // rather than a declined value.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("the declined request to go", () -> usernames(requests).isEmpty());
        assertNull(statusSeenBy(pest, me));

        screen.findViewById(R.id.friends_button).performClick();
        int palAt = usernames(friends).indexOf(pal.getUsername());
        // populateItems lays out child views, so getChildAt has a row at Pal's position. It is run
        // again after the long press so the row shows the delete button's new visibility.
        shadowOf(friends).populateItems();
        // The long press is sent straight to the listener with the row view, position and id, as a
        // real long click passes them.
        friends.getOnItemLongClickListener().onItemLongClick(friends, friends.getChildAt(palAt), palAt, friends.getItemIdAtPosition(palAt));
        shadowOf(friends).populateItems();
        View delete = friends.getChildAt(palAt).findViewById(R.id.row_friend_delete_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // Once Pal is deleted, Ask is the only friend left.
        waitFor("the deleted friend to go", () -> usernames(friends).equals(Arrays.asList(asker.getUsername())));
        assertNull(statusSeenBy(pal, me));
    }

    @Test
    public void addressBookContactsMatchedOnTheServerAreAddedAndThenShownAsInvited() {
        me = person("Ada");
        LoginSuccessDto bee = person("Bee"), cat = person("Cat");
        // Contact 1 has Bee's real mobile plus a second phone row, contact 2 has Cat's email, and
        // contact 3 has an address no user owns. So Bee and Cat are the two expected matches.
        AddressBook.contacts = new String[][]{
                {"1", "Bee Phone", "phones", mobileOf(bee)}, {"1", "Bee Phone", "phones", "07000000001"},
                {"2", "Cat Mail", "emails", emailOf(cat)}, {"3", "Nobody", "emails", "nobody@nowhere.test"}};
        // Registers AddressBook under the contacts authority, so the app's ContactsContract
        // queries reach its query method.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        useSession(me);

        AddFriendSelectionActivity selection = Robolectric.buildActivity(AddFriendSelectionActivity.class).setup().get();
        selection.findViewById(R.id.add_from_contacts_button).performClick();
        AddFriendsActivity screen = next(selection, AddFriendsActivity.class);
        ListView matched = screen.findViewById(R.id.matched_friends_list_view);
        ListView invited = screen.findViewById(R.id.invited_friends_list_view);
        waitFor("the matches", () -> usernames(matched).size() == 2);
        assertTrue(usernames(matched).containsAll(Arrays.asList(bee.getUsername(), cat.getUsername())));

        // Both matches are selected and the header's right button sends the adds. They move from
        // the matched list to the invited list, and Bee and Cat each see Ada as an incoming
        // request.
        shadowOf(matched).performItemClick(0);
        shadowOf(matched).performItemClick(1);
        screen.findViewById(R.id.header_right_button).performClick();
        waitFor("the invited list", () -> usernames(invited).size() == 2 && usernames(matched).isEmpty());
        screen.findViewById(R.id.invited_button).performClick();
        assertEquals(View.VISIBLE, invited.getVisibility());
        assertEquals(FriendshipStatus.INCOMING_REQUEST, statusSeenBy(bee, me));
        assertEquals(FriendshipStatus.INCOMING_REQUEST, statusSeenBy(cat, me));

        server.expireSessions();   // as a server restart does: the next matching is refused
        // Counts MatchedContactsUpdatedEvent on the default bus. The wait passes once one arrives
        // even though the server refused, so matching must report its end on failure as well.
        MatchingEnds ends = new MatchingEnds();
        EventBus.getDefault().register(ends);
        FriendManager.getInstance().findContactMatches();
        waitFor("the end of matching", () -> ends.count.get() > 0);
    }

    @Test
    public void anAddTheServerRefusesIsReported() {
        me = person("Dan");
        AddressBook.contacts = new String[][]{{"1", "Eli Mail", "emails", emailOf(person("Eli"))}};
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        useSession(me);
        AddFriendsActivity screen = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
        ListView matched = screen.findViewById(R.id.matched_friends_list_view);
        waitFor("the match", () -> usernames(matched).size() == 1);
        shadowOf(matched).performItemClick(0);
        // Done after the match is selected and before the add is sent, so the add is refused and
        // must surface as the failure toast.
        changePasswordElsewhere(me);
        screen.findViewById(R.id.header_right_button).performClick();
        waitFor("the refusal", () -> screen.getString(R.string.toast_add_friend_failure).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchByEmailSaysWhoWasFoundAndSendsAFriendRequest() {
        me = person("Eve");
        LoginSuccessDto pal = person("Pal"), asker = person("Ask"), stranger = person("Str");
        // Pal becomes a friend, Ask an incoming request, and Str stays unlinked, giving one case
        // for each message checked below.
        request(pal, me);
        request(me, pal);
        request(asker, me);
        useSession(me);
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        // Waiting for the one pending request confirms the lists loaded before the add-friend flow
        // starts.
        waitFor("the friends", () -> usernames(friends.findViewById(R.id.friend_requests_list_view)).size() == 1);
        friends.findViewById(R.id.header_right_button).performClick();
        AddFriendSelectionActivity selection = next(friends, AddFriendSelectionActivity.class);
        selection.findViewById(R.id.add_from_email_button).performClick();
        MatchFieldActivity screen = next(selection, MatchFieldActivity.class);

        // Each input yields its own message: empty input, Eve's own email, a friend, someone who
        // sent Eve a request, and a stranger. Only the stranger's result also fills in the name.
        assertEquals(screen.getString(R.string.enter_email), search(screen, R.id.email_text, ""));
        assertEquals(screen.getString(R.string.you_found_yourself), search(screen, R.id.email_text, emailOf(me)));
        assertEquals(screen.getString(R.string.already_friends), search(screen, R.id.email_text, emailOf(pal)));
        assertEquals(screen.getString(R.string.friend_request_received), search(screen, R.id.email_text, emailOf(asker)));
        assertEquals(screen.getString(R.string.match_found), search(screen, R.id.email_text, emailOf(stranger)));
        assertEquals(stranger.getFirstName() + " Tester", ((TextView) screen.findViewById(R.id.friend_name_text)).getText().toString());

        screen.findViewById(R.id.add_friend_button).performClick();
        waitFor("the toast", () -> screen.getString(R.string.toast_add_friend_success).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals(FriendshipStatus.INCOMING_REQUEST, statusSeenBy(stranger, me));
        // After the request is sent, searching for the stranger again reports it as sent and hides
        // the add button.
        assertEquals(screen.getString(R.string.friend_request_sent), search(screen, R.id.email_text, emailOf(stranger)));
        assertEquals(View.GONE, screen.findViewById(R.id.add_friend_button).getVisibility());
    }

    @Test
    public void searchByMobileFindsAPersonAndNoMatchInvitesByEmailOrSmsSoTheInviteeGetsARequestOnJoining() {
        me = person("Ivy");
        LoginSuccessDto pal = person("Pal");
        // Neither the address nor the number belongs to a user yet, so both searches end in no
        // match and offer an invite.
        String email = unique("new") + "@mail.test", mobile = newMobile();
        useSession(me);

        MatchFieldActivity byEmail = matchField(MatchFieldActivity.SearchField.EMAIL);
        assertEquals(byEmail.getString(R.string.no_match), search(byEmail, R.id.email_text, email));
        byEmail.findViewById(R.id.invite_friend_button).performClick();
        // The email invite is wrapped in a chooser. Its inner EXTRA_INTENT is a SENDTO whose data
        // carries the address as its scheme-specific part.
        Intent chooser = shadowOf(byEmail).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(email, mail.getData().getSchemeSpecificPart());

        MatchFieldActivity byMobile = matchField(MatchFieldActivity.SearchField.MOBILE);
        assertEquals(byMobile.getString(R.string.enter_mobile), search(byMobile, R.id.mobile_text, ""));
        assertEquals(byMobile.getString(R.string.match_found), search(byMobile, R.id.mobile_text, mobileOf(pal)));
        assertEquals(byMobile.getString(R.string.no_match), search(byMobile, R.id.mobile_text, mobile));
        byMobile.findViewById(R.id.invite_friend_button).performClick();
        // The SMS invite is started directly as an sms: URI, with the invite text in the sms_body
        // extra.
        Intent sms = shadowOf(byMobile).getNextStartedActivity();
        assertEquals("sms:" + mobile, sms.getDataString());
        assertEquals(byMobile.getString(R.string.invite_sms_body), sms.getStringExtra("sms_body"));

        // Joe signs up with only the invited email, and Jim with only the invited mobile. Each
        // must then see Ivy as an incoming request, so the server links invites to new accounts by
        // address or number.
        LoginSuccessDto joe = createUser(unique("Joe"), "Joe", "New", email, null);
        LoginSuccessDto jim = createUser(unique("Jim"), "Jim", "New", null, mobile);
        waitFor("both invites as requests", () -> statusSeenBy(joe, me) == FriendshipStatus.INCOMING_REQUEST
                && statusSeenBy(jim, me) == FriendshipStatus.INCOMING_REQUEST);
    }

    @Test
    public void friendScreenShowsTheFriendAndAddsToAGroupStartsABombAndDeletes() {
        me = person("Fay");
        LoginSuccessDto pal = person("Pal");
        request(pal, me);
        request(me, pal);
        // Pal creates an event labelled Gym. The same DTO is then relabelled, targeted at Pal and
        // created by Fay, so the friend screen must list only Pal's own alarm.
        AlarmEventDto alarm = new AlarmEventDto();
        alarm.setLabel("Gym");
        alarm.setAlarmId(1);
        alarm.setFireDateTimeStringUTC("2030-01-07T06:30");
        as(pal, (Callback<AlarmEventDto> cb) -> rest().createEvent(pal.getPartyId(), alarm, cb));
        CreditTransactionDto credit = new CreditTransactionDto();
        // Fay is given 25 credit before she creates the event aimed at Pal.
        credit.setAmount(25);
        as(me, (Callback<RestResponseDto> cb) -> rest().addCredit(me.getPartyId(), credit, cb));
        alarm.setLabel("From Fay");
        alarm.setTargetPersonId(pal.getPartyId());
        as(me, (Callback<AlarmEventDto> cb) -> rest().createEvent(me.getPartyId(), alarm, cb));
        FriendGroupDto group = new FriendGroupDto();
        group.setName("Gym mates");
        as(me, (Callback<RestResponseDto> cb) -> rest().createGroup(me.getPartyId(), group, cb));
        GroupManager.getInstance().refreshGroups(); // as the launcher does on logging in
        waitFor("the group", () -> GroupManager.getInstance().getGroups(false).size() == 1);

        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        ListView list = friends.findViewById(R.id.friends_list_view);
        waitFor("the friend", () -> usernames(list).size() == 1);
        shadowOf(list).performItemClick(0);
        FriendActivity screen = next(friends, FriendActivity.class);
        assertEquals("Pal Tester", ((TextView) screen.findViewById(R.id.friend_name_text)).getText().toString());
        // The friend-since text uses the current month, because the friendship was made during the
        // test.
        assertEquals("Friend since " + new SimpleDateFormat("MMMM yyyy").format(new Date()),
                ((TextView) screen.findViewById(R.id.friend_info_text)).getText().toString());
        ListView alarms = screen.findViewById(R.id.alarms_list_view);
        // The adapter stays null until the friend's alarms have loaded.
        waitFor("the friend's alarms", () -> alarms.getAdapter() != null);
        assertEquals("not Fay's bomb to Pal", 1, alarms.getAdapter().getCount());
        assertEquals("Gym", ((AlarmEventDto) alarms.getAdapter().getItem(0)).getLabel());

        screen.findViewById(R.id.add_friend_to_group_button).performClick();
        // The picker is started for a result. The test builds it from that intent, taps the first
        // group row, and passes the picker's result code and intent back to the friend screen.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        SelectGroupActivity picker = Robolectric.buildActivity(SelectGroupActivity.class, pick).setup().get();
        ((LinearLayout) picker.findViewById(R.id.groups_list_view)).getChildAt(0).performClick();
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Integer groupId = GroupManager.getInstance().getGroups(false).get(0).getId();
        // Checks on the server, as Fay, that the group now has exactly one member.
        waitFor("the group member", () -> as(me, (Callback<List<ContactDto>> cb) -> rest().getGroupMembers(me.getPartyId(), groupId, cb)).size() == 1);

        screen.findViewById(R.id.send_veldevex_bomb_button).performClick();
        SelectDateTimeFlowActivity when = next(screen, SelectDateTimeFlowActivity.class);
        // The date-time step's header button moves on to SendVeldevexActivity, with Pal's id as
        // the only target.
        when.findViewById(R.id.header_right_button).performClick();
        Intent send = shadowOf(when).getNextStartedActivity();
        assertEquals(SendVeldevexActivity.class.getName(), send.getComponent().getClassName());
        assertArrayEquals(new int[]{pal.getPartyId()}, send.getIntArrayExtra("INTENT_PARAM_FRIEND_IDS"));

        // The header button asks for confirmation. Accepting it closes the screen, and Pal's
        // server list no longer holds Fay.
        screen.findViewById(R.id.header_right_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", screen::isFinishing);
        waitFor("the friendship to go", () -> statusSeenBy(pal, me) == null);
    }

    // ------------------------------------------------------------------ helpers

    /** A test's address book: rows of contact id, display name, "phones" or "emails", value. */
    public static class AddressBook extends ContentProvider {
        /**
         * Each row is {contact id, display name, "phones" or "emails", value}. The array is static
         * and is read by the provider instance Robolectric creates, so each test assigns it before
         * setupContentProvider.
         */
        static String[][] contacts = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers two kinds of query. The contacts table gives one row per contact id. A data
            // table whose last path segment is "phones" or "emails" gives the values of that kind
            // for the contact id in args[0]. Projection, selection and order are ignored.
            boolean people = uri.equals(ContactsContract.Contacts.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(people
                    ? new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER}
                    : new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1});
            List<String> seen = new ArrayList<>();
            for (String[] c : contacts) {
                // seen keeps a contact with several rows, such as Bee's two phones, to a single
                // people row.
                if (people && !seen.contains(c[0])) {
                    seen.add(c[0]);
                    // HAS_PHONE_NUMBER is "1" if any row for the same id is a phone. With the Bee,
                    // Cat and Nobody rows, contact 1 gives "1" and contacts 2 and 3 give "0".
                    boolean phone = Arrays.stream(contacts).anyMatch(o -> o[0].equals(c[0]) && o[2].equals("phones"));
                    cursor.addRow(new Object[]{c[0], c[1], phone ? "1" : "0"});
                } else if (!people && c[2].equals(uri.getLastPathSegment()) && c[0].equals(args[0])) {
                    cursor.addRow(new Object[]{c[0], c[3]});
                }
            }
            return cursor;
        }

        /**
         * Only query is used. onCreate reports success, and the write methods change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Counts the events that say contact matching ended. */
    public static class MatchingEnds {
        /**
         * Atomic because the polling test thread reads the counter while onEvent may run on the
         * thread that posts.
         */
        final AtomicInteger count = new AtomicInteger();

        /**
         * EventBus 2 finds subscriber methods by the name onEvent and the parameter type, so the
         * method must keep this name to be called.
         */
        public void onEvent(MatchedContactsUpdatedEvent event) {
            count.incrementAndGet();
        }
    }

    private static String newMobile() {
        // "07" followed by nine zero-padded digits taken from nanoTime times 31 plus a hash, made
        // non-negative and reduced modulo 1,000,000,000. For example, a remainder of 42 gives
        // "07000000042".
        return "07" + String.format("%09d", Math.abs(System.nanoTime() * 31 + unique("m").hashCode()) % 1_000_000_000L);
    }

    private static LoginSuccessDto person(String name) {
        String username = unique(name);
        // Email is the unique username with "@mail.test", which emailOf rebuilds without a server
        // call. The mobile is fresh and is not kept here.
        return createUser(username, name, "Tester", username + "@mail.test", newMobile());
    }

    private static String emailOf(LoginSuccessDto who) {
        // Matches only people made by person; users created with another address don't follow this
        // form.
        return who.getUsername() + "@mail.test";
    }

    private String mobileOf(LoginSuccessDto who) {
        // The mobile is read from the server as that person, because newMobile's value is not
        // stored.
        return as(who, (Callback<ContactDto> cb) -> rest().getPerson(who.getPartyId(), cb)).getMobile();
    }

    /** Runs one REST call as the given person, then gives the session back to this test's user. */
    private <T> T as(LoginSuccessDto who, Consumer<Callback<T>> request) {
        // me must already be set, since the session is handed back to it even when who is me.
        T result = call(who, request);
        useSession(me);
        return result;
    }

    /** Sends a friend request, or accepts one, as a person. */
    private void request(LoginSuccessDto from, LoginSuccessDto to) {
        // Only the username is sent. Sent again in the other direction, it accepts the pending
        // request, as the tests use it.
        ContactDto contact = new ContactDto();
        contact.setUsername(to.getUsername());
        as(from, (Callback<RestResponseDto> cb) -> rest().addFriend(from.getPartyId(), contact, cb));
    }

    /** How the viewer's friend list on the server shows the other person, or null if it doesn't. */
    private FriendshipStatus statusSeenBy(LoginSuccessDto viewer, LoginSuccessDto other) {
        // Compares party ids with each contact's id and returns the first match's status. It
        // returns null when the viewer's list omits the other person, as after a decline or a
        // delete.
        for (ContactDto c : as(viewer, (Callback<List<ContactDto>> cb) -> rest().getFriends(viewer.getPartyId(), cb))) {
            if (c.getId().equals(other.getPartyId())) {
                return c.getFriendshipStatus();
            }
        }
        return null;
    }

    private static List<String> usernames(ListView list) {
        List<String> out = new ArrayList<>();
        // The cast expects FriendAdapter on every list read here. A list with no adapter yet gives
        // an empty result, so conditions built on it start out false instead of throwing.
        FriendAdapter adapter = (FriendAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            out.add(adapter.getFriendUsername(i));
        }
        return out;
    }

    private static MatchFieldActivity matchField(MatchFieldActivity.SearchField field) {
        Intent intent = new Intent(VeldevexApplication.getContext(), MatchFieldActivity.class);
        // The SearchField enum travels as a Serializable extra and picks whether the screen
        // searches by email or by mobile.
        intent.putExtra("INTENT_PARAM_SEARCH_FIELD", field);
        return Robolectric.buildActivity(MatchFieldActivity.class, intent).setup().get();
    }

    /** Types into the field, taps Search and answers the result message once the search is done. */
    private static String search(MatchFieldActivity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(R.id.search_button).performClick();
        TextView result = screen.findViewById(R.id.search_results_text);
        // The result is read only once Search is enabled again and the text has left the searching
        // message, so the text returned belongs to a finished search.
        waitFor("the search result", () -> screen.findViewById(R.id.search_button).isEnabled()
                && !screen.getString(R.string.searching).equals(result.getText().toString()));
        return result.getText().toString();
    }
}
