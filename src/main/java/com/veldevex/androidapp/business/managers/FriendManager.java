/*
 * Keeps the signed-in user's friend list in local storage in step with the server and runs friend
 * actions over REST. Each network action is wrapped in a RunnableCallback and handed to
 * VeldevexApplication.callRestService. Friend list responses are merged by processFriendList,
 * which creates, updates or deletes DBFriend rows through FriendsRepository and then posts a
 * FriendListUpdatedEvent on the EventBus. Contact matching runs in AsyncTasks that read the device
 * address book or a single email or mobile, ask the server for matches with a blocking call, and
 * store hits as MATCHED friends through the same processFriend path. A badge count of newly
 * approved friends is kept in SharedPreferences and grows during list merges.
 */
package com.veldevex.androidapp.business.managers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

import com.veldevex.androidapp.business.VeldevexRestService;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.FriendshipStatus;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.events.FriendInviteUpdatedEvent;
import com.veldevex.androidapp.business.events.FriendListUpdatedEvent;
import com.veldevex.androidapp.business.events.FriendRequestUpdatedEvent;
import com.veldevex.androidapp.business.events.MatchedContactUpdatedEvent;
import com.veldevex.androidapp.business.events.MatchedContactsUpdatedEvent;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.business.orm.repositories.FriendsRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.basic.CompareUtils;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shared through getInstance, but the constructor is public, so other instances can be created,
 * each with its own repository and preference handles.
 */
public class FriendManager {
    private final String TAG = "FriendManager";
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static FriendManager self = null;
    private final Context context;
    private FriendsRepository friendsRepository;
    private VeldevexRestService veldevexRestService;
    /**
     * Opened once in the constructor; the editor is reused for every badge count write.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    private final int PRIVATE_MODE = Context.MODE_PRIVATE;

    // base singleton
    public FriendManager(Context context){
        this.context = context;
        this.friendsRepository = new FriendsRepository(context);
        // Captured at construction and used by the blocking matchContacts calls; the asynchronous
        // calls below fetch the service from the application again each time.
        this.veldevexRestService = VeldevexApplication.getContext().getRestService();

        // Preferences
        pref = context.getSharedPreferences("SHARED_PREFERENCES_NAME", PRIVATE_MODE);
        editor = pref.edit();
    }
    /**
     * Builds the instance from the object returned by VeldevexApplication.getContext(), so callers
     * need no Context of their own.
     */
    public static FriendManager getInstance(){
        if (null == self) {
            self = new FriendManager(VeldevexApplication.getContext());
        }
        return self;
    }

    public void refreshFriends() {
        loadFriends();
    }

    public List<DBFriend> getFriends() {
        return getFriends(true);
    }
    /**
     * When updateFromNetwork is true the load only reports back through a callback, so the rows
     * returned here may not yet include its result. Rows are filtered by the current session user
     * and sorted by DBFriend's natural ordering.
     */
    public List<DBFriend> getFriends(Boolean updateFromNetwork) {

        if (updateFromNetwork) {
            loadFriends();
        }

        List<DBFriend> friendsUnsorted = friendsRepository.getAll(SessionManager.getInstance().getUserId());
        Collections.sort(friendsUnsorted);
        return  friendsUnsorted;
    }

    /**
     * Only rows of the current user whose stored status string equals MATCHED, which are the ones
     * created by contact matching.
     */
    public List<DBFriend> getMatchedFriends() {
        List<DBFriend> friendsUnsorted = friendsRepository.getAllByStatus(SessionManager.getInstance().getUserId(),FriendshipStatus.MATCHED.toString());
        Collections.sort(friendsUnsorted);
        return  friendsUnsorted;
    }

    /**
     * Only rows whose stored status equals OUTGOING_REQUEST, sorted the same way as getFriends.
     */
    public List<DBFriend> getInvitedFriends() {
        List<DBFriend> friendsUnsorted = friendsRepository.getAllByStatus(SessionManager.getInstance().getUserId(),FriendshipStatus.OUTGOING_REQUEST.toString());
        Collections.sort(friendsUnsorted);
        return  friendsUnsorted;
    }

    public DBFriend getFriend(Integer friendId) {
        return friendsRepository.getBySystemId(friendId);
    }

    /**
     * The long is narrowed with a plain cast, so only ids within int range map to the intended
     * row.
     */
    public DBFriend getFriend(long friendId) {
        return friendsRepository.getBySystemId((int)friendId);
    }

    /**
     * The server delete is requested first; the local row and its group memberships are removed
     * only in handleDeleteFriendSuccess.
     */
    public void deleteFriend(Integer friendId) {
        deleteFriendFromSystem(friendId);
    }


    public void sendFriendRequest(String username) {
        ContactDto contactDto = new ContactDto();
        contactDto.setUsername(username);

        sendFriendRequest(contactDto);
    }

    /**
     * Sends the email together with fixed first and last name strings; the outcome arrives as a
     * FriendInviteUpdatedEvent.
     */
    public void sendFriendInviteEmail(String email) {
        ContactDto contactDto = new ContactDto();
        contactDto.setFirstName("firstName");
        contactDto.setLastName("lastName");
        contactDto.setEmail(email);

        sendFriendInvite(contactDto);
    }

    public void sendFriendInviteMobile(String mobile) {
        ContactDto contactDto = new ContactDto();
        contactDto.setFirstName("firstName");
        contactDto.setLastName("lastName");
        contactDto.setMobile(mobile);

        sendFriendInvite(contactDto);
    }

    /**
     * Returns 0 when no count has been stored yet.
     */
    public Integer getBadgeCount() {
        return pref.getInt("SHARED_PREFERENCES_FRIENDS_BADGE_COUNT",0);
    }

    public void resetBadgeCount() {
        setBadgeCount(0);
    }

    /**
     * Scans the address book off the calling thread; the user id is read now, on the calling
     * thread, and passed into the task.
     */
    public void findContactMatches() {
        new matchContactsAsyncTask().execute(SessionManager.getInstance().getUserId());
    }

    /**
     * Looks up one email; the result is reported through a MatchedContactUpdatedEvent carrying the
     * matched id or null.
     */
    public void findEmailMatches(String email) {
        ContactDto contactDto = new ContactDto();
        contactDto.setEmail(email);

        new matchContactAsyncTask().execute(contactDto);
    }

    public void findMobileMatches(String mobile) {
        ContactDto contactDto = new ContactDto();
        contactDto.setMobile(mobile);

        new matchContactAsyncTask().execute(contactDto);
    }

    /**
     * Adds to the stored count and returns the new total, e.g. a stored 2 plus 3 new items writes
     * and returns 5.
     */
    private Integer incrementBadgeCount(Integer newItems) {
        Integer badgeCount = newItems + getBadgeCount();
        setBadgeCount(badgeCount);

        return badgeCount;
    }

    private void setBadgeCount(Integer newCount) {
        // store badge count
        editor.putInt("SHARED_PREFERENCES_FRIENDS_BADGE_COUNT",newCount);
        // commit writes synchronously, so the new count is stored before incrementBadgeCount
        // returns.
        editor.commit();
    }

    private void loadFriends() {
        // Captured before the call, so the response is merged under the user who was signed in
        // when the request was made.
        final int userId = SessionManager.getInstance().getUserId();

        // create an instance of a RunnableCallback object.
        RunnableCallback<List<ContactDto>> loadFriendsCallback = new RunnableCallback<List<ContactDto>>() {

            @Override
            public void success(List<ContactDto> contactDtos, Response response) {

                processFriendList(userId,contactDtos);

            }

            // A failed load leaves local rows unchanged and posts no event.
            @Override
            public void failure(RetrofitError retrofitError) {
            }

            @Override
            public void makeCall(Callback<List<ContactDto>> wrapperCallback) {
                // make rest call
                VeldevexApplication.getContext().getRestService().getFriends(userId,wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(loadFriendsCallback);

    }

    /**
     * Merges a full friend list response into local rows. Each response entry is created or
     * updated by processFriend, which fills the new, newly approved and updated id sets. Local
     * rows missing from the response are deleted unless their status is MATCHED, since matched
     * rows are not part of this list. Example: response ids {5, 7} and local rows 5 (APPROVED), 9
     * (OUTGOING_REQUEST), 11 (MATCHED) delete only 9. Every response entry needs a non-null id and
     * friendship status.
     */
    public void processFriendList(Integer userId, List<ContactDto> contactDtos) {
        List<Integer> friendIds = new ArrayList<>();
        Set<Integer> deletedFriendIds = new HashSet<>();
        Set<Integer> newFriendIds = new HashSet<>();
        Set<Integer> newApprovedFriendIds = new HashSet<>();
        Set<Integer> updateFriendIds = new HashSet<>();

        // process friends in restful response
        for (ContactDto contactDto : contactDtos) {
            processFriend(userId,contactDto,newFriendIds,newApprovedFriendIds,updateFriendIds);
            friendIds.add(contactDto.getId());
        }

        // process friends in local sqlite that are not in resultful response
        List<DBFriend> dbFriends = friendsRepository.getAll(userId);
        for (DBFriend dbFriend : dbFriends) {
            // Compares against the response ids collected above, not against the sets filled by
            // processFriend, so an unchanged friend is still kept.
            if (!dbFriend.getFriendshipStatus().equals(FriendshipStatus.MATCHED.toString()) &&
                    !friendIds.contains(dbFriend.getId())) {
                deletedFriendIds.add(dbFriend.getId());
            }
        }

        // delete
        for (Integer friendId : deletedFriendIds) {
            friendsRepository.deleteBySystemId(friendId);
            // Also removes the friend from any groups, so no group keeps an id whose row is gone.
            GroupManager.getInstance().deleteFriendFromGroups(friendId);
        }

        // The event is posted only when something changed, so an identical response triggers no
        // listener refresh.
        if ((newFriendIds.size() > 0) || (newApprovedFriendIds.size() > 0) || (updateFriendIds.size() > 0) || (deletedFriendIds.size() > 0)) {

            if (newApprovedFriendIds.size() > 0) {
                // Only newly approved friends raise the badge, e.g. two approvals in one response
                // add 2.
                incrementBadgeCount(newApprovedFriendIds.size());
            }

            // finished loading friends, send notice
            EventBus.getDefault().post(new FriendListUpdatedEvent(newFriendIds,newApprovedFriendIds,updateFriendIds,deletedFriendIds));
        }
    }

    /**
     * Passes null sets, so no change tracking is done; used by contact matching, where no list
     * event is built.
     */
    public void processFriend(Integer userId,ContactDto contactDto) {
        processFriend(userId,contactDto,null,null,null);
    }

    /**
     * Creates a row when none exists for the contact id, otherwise updates it. The id sets are
     * optional; each is filled only when non-null. The contact must carry a non-null id and
     * friendship status, since both are dereferenced.
     */
    public void processFriend(Integer userId,ContactDto contactDto,Set<Integer> newFriendIds,Set<Integer> newApprovedFriendIds,Set<Integer> updatedFriendIds ) {

        Log.i("ProcessFriend", "FriendId: " + contactDto.getId().toString());

            // get stored friend
            DBFriend dbFriend = friendsRepository.getBySystemId(contactDto.getId());

            // if stored friend doesn't exist, create it
            if (null == dbFriend) {
                Log.i("ProcessFriend","Creating new DBFriend");

                dbFriend = new DBFriend();
            dbFriend.setId(contactDto.getId());
                dbFriend.setUserId(userId);
                dbFriend.setFirstName(contactDto.getFirstName());
                dbFriend.setLastName(contactDto.getLastName());
                dbFriend.setUsername(contactDto.getUsername());
                dbFriend.setEmail(contactDto.getEmail());
                dbFriend.setMobile(contactDto.getMobile());
                // Status is stored as the enum's string form, which is what getAllByStatus and the
                // MATCHED checks compare against.
                dbFriend.setFriendshipStatus(contactDto.getFriendshipStatus().toString());
                dbFriend.setFriendshipApprovalDate(contactDto.getFriendshipApprovalDate());
                dbFriend.setNumberOfAlarms(contactDto.getAlarmNumber());
                dbFriend.setActive(contactDto.getActive());
                dbFriend.setAvatarId(contactDto.getAvatarId());

                if (null != contactDto.getAvatarId()){
                    // The avatar is fetched only when the contact has an avatar id.
                    AvatarManager.getInstance().getAvatarBitmap(contactDto.getId(),true,true);
                }

                friendsRepository.create(dbFriend);

                // New rows count as new friends unless APPROVED or OUTGOING_REQUEST, e.g. a new
                // MATCHED row counts here.
                if (newFriendIds != null && !FriendshipStatus.APPROVED.equals(contactDto.getFriendshipStatus()) && !FriendshipStatus.OUTGOING_REQUEST.equals(contactDto.getFriendshipStatus())) {
                    newFriendIds.add(dbFriend.getId());
                }

                // Any new row that is not an outgoing request is also counted as newly approved,
                // so a new APPROVED friend raises the badge on its first appearance.
                if (newApprovedFriendIds != null && !FriendshipStatus.OUTGOING_REQUEST.equals(contactDto.getFriendshipStatus())) {
                    newApprovedFriendIds.add(dbFriend.getId());
                }


            } else {
                Log.i("ProcessFriend","Updating DBFriend");

                // update current avatar if avatarId is different
                Integer oldAvatarId = dbFriend.getAvatarId();
                Integer newAvatarId = contactDto.getAvatarId();

                // The avatar fetch and the new avatar id are applied before the record comparison,
                // which does not look at the avatar id, so the new id is saved here.
                if (!CompareUtils.compare(oldAvatarId, newAvatarId)) {
                    AvatarManager.getInstance().getAvatarBitmap(contactDto.getId(),true,true);
                    dbFriend.setAvatarId(newAvatarId);
                    friendsRepository.update(dbFriend);

                    Log.i("ProcessFriend","Updating Avatar: userId: " + contactDto.getId().toString() + " new: " + String.valueOf(newAvatarId));

                }

                // if there are differences, update
                if (!compareFriendRecord(dbFriend, contactDto)) {
                    if (updatedFriendIds != null) {
                        updatedFriendIds.add(dbFriend.getId());
                    }
                    // Reads the stored status before the setters below overwrite it; moved after
                    // them it could never differ. Example: stored OUTGOING_REQUEST and response
                    // APPROVED counts as newly approved.
                    if (newApprovedFriendIds != null && FriendshipStatus.APPROVED.equals(contactDto.getFriendshipStatus()) && !FriendshipStatus.APPROVED.toString().equals(dbFriend.friendshipStatus)) {
                        newApprovedFriendIds.add(dbFriend.getId());
                    }

                    // The avatar id is left out here because it was already saved above when it
                    // changed.
                    dbFriend.setUserId(userId);
                    dbFriend.setFirstName(contactDto.getFirstName());
                    dbFriend.setLastName(contactDto.getLastName());
                    dbFriend.setUsername(contactDto.getUsername());
                    dbFriend.setEmail(contactDto.getEmail());
                    dbFriend.setMobile(contactDto.getMobile());
                    dbFriend.setFriendshipStatus(contactDto.getFriendshipStatus().toString());
                    dbFriend.setFriendshipApprovalDate(contactDto.getFriendshipApprovalDate());
                    dbFriend.setNumberOfAlarms(contactDto.getAlarmNumber());
                    dbFriend.setActive(contactDto.getActive());

                    friendsRepository.update(dbFriend);
                }

            }
    }

    /**
     * Runs on the task's background thread, because matchContacts returns its result directly
     * rather than through a callback. The map's keys record which matched ids were already handled
     * in this pass.
     */
    private void processContactsMatch(int userId, List<ContactDto> contacts) {
        // match users and add to friend list
        List<ContactDto> matchedContactDtos = veldevexRestService.matchContacts(userId, contacts);

        Map<Integer,String> userIdUsernameMap = new HashMap<>();

        // process matched users
        for (ContactDto matchedContactDto : matchedContactDtos) {
            Integer matchedUserId = matchedContactDto.getId();

            // Don't try to process a duplicate or yourself
            if (matchedUserId != null && !matchedUserId.equals(userId) && !userIdUsernameMap.containsKey(matchedUserId) ) {
                userIdUsernameMap.put(matchedUserId,matchedContactDto.getUsername());

                // if the friend already exists then skip it
                DBFriend dbFriend = friendsRepository.getBySystemId(matchedUserId);
                // A row already owned by this user is left alone, so matching never rewrites an
                // existing friend's status to MATCHED.
                if ((null == dbFriend) || (!dbFriend.getUserId().equals(userId))) {
                    matchedContactDto.setFriendshipStatus(FriendshipStatus.MATCHED);
                    processFriend(userId,matchedContactDto);
                }
            }
        }
    }

    /**
     * The username is captured for the success handler; the outcome is posted as a
     * FriendRequestUpdatedEvent.
     */
    private void sendFriendRequest(final ContactDto contactDto){
        final int userId = SessionManager.getInstance().getUserId();
        final String username = contactDto.getUsername();

        // create an instance of a RunnableCallback object.
        RunnableCallback<RestResponseDto> addFriendCallback = new RunnableCallback<RestResponseDto>() {

            @Override
            public void success(RestResponseDto restResponseDto, Response response) {
                handleAddFriendSuccess(restResponseDto,username);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleAddFriendFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                // make rest call
                VeldevexApplication.getContext().getRestService().addFriend(userId,contactDto,wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(addFriendCallback);
    }

    /**
     * Starts a reload to pick up the new request's status, then posts success without waiting for
     * that reload.
     */
    private void handleAddFriendSuccess(RestResponseDto restResponseDto, String username) {
        refreshFriends();

        // send message that request sent (or processed)
        EventBus.getDefault().post(new FriendRequestUpdatedEvent(true));
    }

    private void handleAddFriendFailure(RetrofitError retrofitError) {
        // send message that request failed
        EventBus.getDefault().post(new FriendRequestUpdatedEvent(false));
    }

    /**
     * Uses the same addFriend call as sendFriendRequest but reports its outcome with
     * FriendInviteUpdatedEvent.
     */
    private void sendFriendInvite(final ContactDto contactDto){
        final int userId = SessionManager.getInstance().getUserId();

        // create an instance of a RunnableCallback object.
        RunnableCallback<RestResponseDto> addFriendCallback = new RunnableCallback<RestResponseDto>() {

            @Override
            public void success(RestResponseDto restResponseDto, Response response) {
                handleInviteFriendSuccess(restResponseDto,contactDto);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleInviteFriendFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                // make rest call
                VeldevexApplication.getContext().getRestService().addFriend(userId,contactDto,wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(addFriendCallback);
    }

    /**
     * Reloads the list so the invited friend appears, then posts success without waiting for the
     * reload.
     */
    private void handleInviteFriendSuccess(RestResponseDto restResponseDto, ContactDto contactDto) {
        refreshFriends();

        // send message that request sent (or processed)
        EventBus.getDefault().post(new FriendInviteUpdatedEvent(true));

    }

    private void handleInviteFriendFailure(RetrofitError retrofitError) {
        // send message that request failed
        EventBus.getDefault().post(new FriendInviteUpdatedEvent(false));
    }

    /**
     * Asks the server to delete the friendship; local state changes only in the success handler.
     */
    private void deleteFriendFromSystem(final Integer friendId){
        final Integer userId = SessionManager.getInstance().getUserId();

        // create an instance of a RunnableCallback object.
        RunnableCallback<RestResponseDto> deleteFriendCallback = new RunnableCallback<RestResponseDto>() {

            @Override
            public void success(RestResponseDto restResponseDto, Response response) {
                handleDeleteFriendSuccess(restResponseDto,friendId);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                handleDeleteFriendFailure(retrofitError);
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                // make rest call
                VeldevexApplication.getContext().getRestService().deleteFriend(userId,friendId,wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(deleteFriendCallback);
    }

    /**
     * Removes group memberships, then the row, then posts an event naming only this id as deleted,
     * and finally reloads the list to reconcile with the server.
     */
    private void handleDeleteFriendSuccess(RestResponseDto restResponseDto, Integer friendId) {
        // delete friend from groups
        GroupManager.getInstance().deleteFriendFromGroups(friendId);

        friendsRepository.deleteBySystemId(friendId);

        Set<Integer> deleteIds = new HashSet<>();
        deleteIds.add(friendId);

        EventBus.getDefault().post(new FriendListUpdatedEvent(new HashSet<Integer>(),new HashSet<Integer>(),new HashSet<Integer>(),deleteIds));
        refreshFriends();
    }

    /**
     * On failure nothing changes locally and no event is posted.
     */
    private void handleDeleteFriendFailure(RetrofitError retrofitError) {
    }

    /**
     * Builds one ContactDto per phone number and one per email of each address book contact, with
     * the display name as first name. Matching and the finish event happen only when the contacts
     * cursor has rows, so an empty address book posts no MatchedContactsUpdatedEvent.
     */
    private class matchContactsAsyncTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... whatToCheck) {
            // The user id is the single argument passed by findContactMatches.
            int userId = whatToCheck[0];
            List<ContactDto> contactDtos = new ArrayList<>();
            ContentResolver cr = context.getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String contactId = cur.getString(
                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.DISPLAY_NAME));

                    // The flag column is parsed as an int; phone rows are queried only when it is
                    // positive.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{contactId}, null);
                        while (pCur.moveToNext()) {
                            String phoneNo = pCur.getString(pCur.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                            ContactDto contactDto = new ContactDto();
                            contactDto.setMobile(phoneNo);
                            contactDto.setFirstName(name);
                            contactDtos.add(contactDto);
                        }
                        pCur.close();
                    }
                    // Emails are queried for every contact, whether or not it has a phone number.
                    Cursor pCurEmail =  cr.query(
                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                            new String[]{contactId}, null);
                    while (pCurEmail.moveToNext()) {
                        String email = pCurEmail.getString(
                                pCurEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                        ContactDto contactDto = new ContactDto();
                        contactDto.setEmail(email);
                        contactDto.setFirstName(name);
                        contactDtos.add(contactDto);
                    }
                    pCurEmail.close();
                }

                // An exception from matching posts the finish event as well, so listeners learn
                // that matching ended.
                try {
                    processContactsMatch(userId, contactDtos);
                    Log.i(TAG,String.valueOf(System.currentTimeMillis()) + " Matched Contacts Finished");

                    // send message that matching contacts finished
                    EventBus.getDefault().post(new MatchedContactsUpdatedEvent());
                } catch (Exception e) {
                    EventBus.getDefault().post(new MatchedContactsUpdatedEvent());
                }
            }
            // Closed on both paths, after matching when there were rows and directly when there
            // were none.
            cur.close();

            // return result
            return null;
        }
    }

    /**
     * Matches a single email or mobile. An empty result makes get(0) throw, which is caught,
     * leaving friendId null, so listeners read a null id as no match. friendId keeps the matched
     * id even when it is the user's own id or the friend already exists.
     */
    private class matchContactAsyncTask extends AsyncTask<ContactDto, Void, Void> {

        @Override
        protected Void doInBackground(ContactDto... whatToCheck) {
            // Reads the user id on the background thread, unlike matchContactsAsyncTask, which
            // receives it from the caller.
            int userId = SessionManager.getInstance().getUserId();

            ContactDto contact = whatToCheck[0];
            List<ContactDto> contacts = new ArrayList<ContactDto>();
            contacts.add(contact);

            Integer friendId = null;
            try {
                ContactDto matchedContactDto = veldevexRestService.matchContacts(userId, contacts).get(0);
                friendId = matchedContactDto.getId();

                // Don't try to process a dupliacte or yourself
                if (friendId != null && !friendId.equals(userId)) {

                    // if the friend already exists then skip it
                    DBFriend dbFriend = friendsRepository.getBySystemId(friendId);
                    // Same rule as in processContactsMatch: an existing row owned by this user is
                    // not replaced by a MATCHED entry.
                    if ((null == dbFriend) || (!dbFriend.getUserId().equals(userId))) {
                        matchedContactDto.setFriendshipStatus(FriendshipStatus.MATCHED);
                        processFriend(userId,matchedContactDto);
                    }
                }

                Log.i(TAG,String.valueOf(System.currentTimeMillis()) + " Matched Email Finished");

            } catch (Exception e) {
                // if no match is found, do nothing
            }

            // send message that matching contacts finished, results based on friendId
            EventBus.getDefault().post(new MatchedContactUpdatedEvent(contact,friendId));

            // return result
            return null;
        }
    }


    /**
     * Returns true only when all nine fields match. The avatar id and the owning user id are not
     * compared. The contact's friendship status must be non-null, as it is converted to a string
     * for the comparison.
     */
    private Boolean compareFriendRecord(DBFriend dbFriend, ContactDto contactDto) {

        return CompareUtils.compare(dbFriend.getFirstName(), contactDto.getFirstName())   &&
                CompareUtils.compare(dbFriend.getLastName(),contactDto.getLastName())   &&
                CompareUtils.compare(dbFriend.getUsername(), contactDto.getUsername()) &&
                CompareUtils.compare(dbFriend.getEmail(),contactDto.getEmail()) &&
                CompareUtils.compare(dbFriend.getMobile(),contactDto.getMobile()) &&
                CompareUtils.compare(dbFriend.isActive(),contactDto.getActive()) &&
                CompareUtils.compare(dbFriend.getFriendshipStatus(), contactDto.getFriendshipStatus().toString())&&
                CompareUtils.compare(dbFriend.getFriendshipApprovalDate(), contactDto.getFriendshipApprovalDate()) &&
                CompareUtils.compare(dbFriend.getNumberOfAlarms(), contactDto.getAlarmNumber());
    }
}
