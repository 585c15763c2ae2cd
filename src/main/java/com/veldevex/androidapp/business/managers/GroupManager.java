/*
 * Keeps the signed-in user's friend groups in the local database in step with the server, and
 * hands them out with their member friends attached. Reads go through getGroups or getGroup, which
 * can first start a server fetch through a Retrofit callback. The list they return is read from
 * the local repositories right away, not from that reply. When the reply arrives, processGroups
 * upserts each group, syncs its member rows and deletes local groups the server no longer lists.
 * It posts a GroupsUpdatedEvent if anything changed. The fields newGroups, updatedGroups and
 * dataUpdated are shared by processGroups, processGroup and syncGroupMembers during one sync pass.
 */
package com.veldevex.androidapp.business.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldevex.androidapp.business.VeldevexRestService;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.events.GroupsUpdatedEvent;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.business.orm.daos.DBGroup;
import com.veldevex.androidapp.business.orm.daos.DBGroupMember;
import com.veldevex.androidapp.business.orm.repositories.FriendsRepository;
import com.veldevex.androidapp.business.orm.repositories.GroupMembersRepository;
import com.veldevex.androidapp.business.orm.repositories.GroupsRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GroupManager {

    private final String TAG = getClass().getSimpleName();
    /**
     * Holds the single instance that getInstance creates on first use.
     */
    private static GroupManager self = null;
    private FriendsRepository friendsRepository;
    private GroupMembersRepository groupMemberRepository;
    private GroupsRepository groupsRepository;
    private final int PRIVATE_MODE = Context.MODE_PRIVATE;
    private final Context context;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private VeldevexRestService veldevexRestService;
    /**
     * Counts groups created during the current processGroups pass; reset to 0 at the start of each
     * pass.
     */
    private Integer newGroups = 0;
    /**
     * Counts existing groups whose name was changed during the current pass.
     */
    private Integer updatedGroups = 0;
    /**
     * Set by any change in a pass, including member-row changes and deletions that the two
     * counters do not track.
     */
    private Boolean dataUpdated = false;

    /**
     * Repositories are built on the given context, but the REST service always comes from the
     * application context.
     */
    public GroupManager(Context context) {

        this.context = context;
        friendsRepository = new FriendsRepository(context);
        groupsRepository = new GroupsRepository(context);
        groupMemberRepository = new GroupMembersRepository(context);
        veldevexRestService = VeldevexApplication.getContext().getRestService();
        pref = context.getSharedPreferences("SHARED_PREFERENCES_NAME", PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Always builds on the application context, so the shared instance is not tied to any one
     * activity.
     */
    public static GroupManager getInstance() {
        if (self == null) {
            self = new GroupManager(VeldevexApplication.getContext());
        }
        return self;
    }

    /**
     * Starts a server fetch and returns without data; the results reach the database through
     * processGroups.
     */
    public void refreshGroups() {
        loadGroups();
    }

    public List<DBGroup> getGroups() {
        return getGroups(true);
    }

    /**
     * Reads the session user's groups from the repository, sorts them and attaches their members.
     * When a network update is requested, it is only started here, so the returned list may not
     * yet include it.
     */
    public List<DBGroup> getGroups(Boolean updateFromNetwork) {
        if (updateFromNetwork) {
            loadGroups();
        }
        List<DBGroup> groups = groupsRepository.getAll(SessionManager.getInstance().getUserId());
        // The sort uses DBGroup's own ordering, which must be Comparable.
        Collections.sort(groups);
        for (DBGroup g : groups) {
            this.addGroupMembers(g);
        }
        return groups;
    }

    /**
     * Looks the group up by its server id; returns null when it is not stored locally, and
     * attaches members only when it is found.
     */
    public DBGroup getGroup(int groupId, Boolean updateFromNetwork) {
        if (updateFromNetwork) {
            refreshGroups();
        }
        DBGroup group = groupsRepository.getBySystemId(groupId);
        if (group != null) {
            this.addGroupMembers(group);
        }
        return group;
    }

    public DBGroup getGroup(long groupId, Boolean updateFromNetwork) {
        // The cast keeps the low 32 bits, so only ids within int range refer to the same group as
        // the long value.
        return getGroup((int) groupId, updateFromNetwork);
    }

    public void deleteFriendFromGroups(Integer friendId){
        // Removes only member rows for this friend; the group rows themselves stay.
        groupMemberRepository.deleteByFriendId(friendId);
    }

    /**
     * Resolves each member row to a friend through FriendManager. Rows with no friend, or a friend
     * without an id, are skipped, so all three lists hold only resolved friends. For example,
     * three rows where one friend is missing and one of the rest has an avatar give 2 friends, 2
     * ids and 1 avatar id.
     */
    private void addGroupMembers(DBGroup group) {
        List<DBGroupMember> groupMembers = groupMemberRepository.getByGroupId(group.getId());
        List<Integer> groupMemberIds = new ArrayList<>();
        List<Integer> avatarGroupMemberIds = new ArrayList<>();
        List<DBFriend> friends = new ArrayList<>();
        for (DBGroupMember gm : groupMembers) {
            DBFriend friend = FriendManager.getInstance().getFriend(gm.getFriendId());
            if(friend != null && friend.getId() != null) {
                friends.add(friend);
                groupMemberIds.add(friend.getId());
                if (friend.getAvatarId() != null) {
                    avatarGroupMemberIds.add(friend.getId());
                }
            }
        }
        // Sorted after the id lists are built, so the id lists keep member-row order while the
        // friend list follows DBFriend's ordering.
        Collections.sort(friends);
        group.setGroupMembers(friends);
        group.setGroupMemberIds(groupMemberIds);
        group.setAvatarGroupMemberIds(avatarGroupMemberIds);
    }

    private void loadGroups() {
        // The user id is captured when the call starts, so the reply is stored for the user who
        // asked, even if the session changes meanwhile.
        final int userId = SessionManager.getInstance().getUserId();
        RunnableCallback<List<FriendGroupDto>> loadGroupsCallback = new RunnableCallback<List<FriendGroupDto>>() {
            @Override
            public void success(List<FriendGroupDto> groupDtos, Response response) {
                processGroups(userId, groupDtos);
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }

            @Override
            public void makeCall(Callback<List<FriendGroupDto>> wrapperCallback) {
                VeldevexApplication.getContext().getRestService().getGroups(userId, wrapperCallback);
            }
        };
        // The application drives the request through makeCall and reports back through success or
        // failure.
        VeldevexApplication.callRestService(loadGroupsCallback);
    }

    /**
     * Upserts every group from the server, then deletes local groups missing from the reply. Posts
     * one event for the whole pass when anything changed.
     */
    private void processGroups(Integer userId, List<FriendGroupDto> groupDtos) {
        List<Integer> allGroupIds = new ArrayList<Integer>();
        Set<Integer> deleteGroupIds = new HashSet<Integer>();
        newGroups = 0;
        updatedGroups = 0;
        dataUpdated = false;
        for (FriendGroupDto groupDto : groupDtos) {
            processGroup(userId, groupDto);
            allGroupIds.add(groupDto.getId());
        }
        List<DBGroup> groups = groupsRepository.getAll(userId);
        for (DBGroup g : groups) {
            // Groups flagged requiresUpload are kept even when the server does not list them,
            // since they exist only locally so far.
            if (!allGroupIds.contains(g.getId()) && !g.isRequiresUpload()) {
                deleteGroupIds.add(g.getId());
                dataUpdated = true;
            }
        }
        for (Integer i : deleteGroupIds) {
            // Only the group row is deleted here; member rows of that group are not touched in
            // this pass.
            groupsRepository.deleteBySystemId(i);
        }
        // dataUpdated is set by every change, including member-only changes. In that case the
        // event carries 0 new and 0 updated.
        if (newGroups > 0 || updatedGroups > 0 || deleteGroupIds.size() > 0 || dataUpdated) {
            EventBus.getDefault().post(new GroupsUpdatedEvent(newGroups, updatedGroups));
        }
    }

    /**
     * New groups are created, synced and counted as new. Existing groups are compared with the DTO
     * and renamed on a mismatch. Members are synced in both cases.
     */
    private void processGroup(Integer userId, FriendGroupDto groupDto) {

        Log.i("ProcessGroup", "GroupId: " + groupDto.getId().toString());

        DBGroup group = groupsRepository.getBySystemId(groupDto.getId());
        if (group == null) {
            Log.i("ProcessGroup", "Creating new DBGroup");
            group = new DBGroup(groupDto);
            groupsRepository.create(group);
            // Members are synced only after create, so their rows refer to a stored group.
            this.syncGroupMembers(group, groupDto);
            newGroups++;
            dataUpdated = true;
        } else {
            Log.i("ProcessGroup", "Updating DBGroup");
            // On a mismatch, only the name is copied from the DTO before the update.
            if (!group.compare(groupDto)) {
                group.setGroupName(groupDto.getName());
                groupsRepository.update(group);
                updatedGroups++;
                dataUpdated = true;
            }
            this.syncGroupMembers(group, groupDto);
        }

    }

    /**
     * Diffs stored member rows against the DTO's friend ids. With local friends 1, 2, 3 and server
     * friends 2, 3, 4, the row for 1 is deleted by its local id, 2 and 3 are kept, and a row for 4
     * is created.
     */
    private void syncGroupMembers(DBGroup group, FriendGroupDto groupDto) {

        List<DBGroupMember> groupMembers = groupMemberRepository.getByGroupId(group.getId());
        List<Integer> groupMemberIds = new ArrayList<Integer>();
        List<Integer> deleteGroupMembers = new ArrayList<Integer>();
        for (DBGroupMember gm : groupMembers) {
            if (!groupDto.getFriendIds().contains(gm.getFriendId())) {
                // Collects the row's local id, so only this group's row for that friend is
                // removed.
                deleteGroupMembers.add(gm.getLocalId());
            } else {
                groupMemberIds.add(gm.getFriendId());
            }
        }
        for (Integer i : deleteGroupMembers) {
            groupMemberRepository.deleteById(i);
            dataUpdated = true;
        }
        for (Integer i : groupDto.getFriendIds()) {
            if (!groupMemberIds.contains(i)) {
                DBGroupMember dbGroupMember = new DBGroupMember(group, i);
                groupMemberRepository.create(dbGroupMember);
                dataUpdated = true;
            }
        }
    }
}
