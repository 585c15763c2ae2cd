/*
 * ListView adapter for friends, built on DeletableListAdapter, that adds a selection of friend ids
 * and an optional alarm count per row. Screens change the selection with toggleSelected or
 * setSelected and read it back with getSelected; each change calls notifyDataSetChanged so the
 * ticks redraw. Selection and the delete marker are kept by server id, so setData leaves them in
 * place and they follow a friend to a new position. A friend whose id is null can be neither
 * ticked nor deleted.
 */
package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.components.widgets.AvatarWidget;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Friend rows: avatar, full name and username, a tick on selected friends and, on the row marked
 * for deletion, a delete button. Row ids are the friends' server ids (DBFriend.getId()), and
 * selection and the delete marker are kept by those ids.
 */
public class FriendAdapter extends DeletableListAdapter<DBFriend> {

    /**
     * True to show each friend's number of alarms.
     */
    private final boolean showAlarmCount;

    private final Set<Integer> selected = new HashSet<Integer>();

    public FriendAdapter(Context context, int resource, List<DBFriend> friends) {
        // Neither deletable nor showing alarm counts.
        this(context, resource, friends, false, false);
    }

    public FriendAdapter(Context context, int resource, List<DBFriend> friends, Boolean deletable) {
        this(context, resource, friends, deletable, false);
    }

    /**
     * The adapter keeps its own copy of the list, so clear, addAll and setData never change the
     * caller's list.
     */
    public FriendAdapter(Context context, int resource, List<DBFriend> friends, Boolean deletable,
                         Boolean showAlarmCount) {
        // Boolean.TRUE.equals turns a null flag into false instead of failing on unboxing.
        super(context, resource, friends, Boolean.TRUE.equals(deletable));
        this.showAlarmCount = Boolean.TRUE.equals(showAlarmCount);
    }

    @Override
    public long getItemId(int position) {
        Integer id = getItem(position).getId();
        // Friends without a server id report -1.
        return id == null ? -1 : id;
    }

    public String getFriendName(int position) {
        return getItem(position).getFullname();
    }

    public String getFriendUsername(int position) {
        return getItem(position).getUsername();
    }

    /**
     * Sets the marker outright, or clears it with null, whereas toggleDeleteId flips it.
     */
    public void setmDeleteId(Integer deleteId) {
        mDeleteId = deleteId;
        notifyDataSetChanged();
    }

    public void toggleSelected(int id) {
        // remove returns false when the id was absent, so one call removes a present id or adds a
        // missing one. Example: {3} becomes {} and then {3} again.
        if (!selected.remove(id)) {
            selected.add(id);
        }
        notifyDataSetChanged();
    }

    public void setSelected(Integer id, boolean isSelected) {
        if (isSelected) {
            selected.add(id);
        } else {
            selected.remove(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a copy of the selected friend ids.
     */
    public Set<Integer> getSelected() {
        return new HashSet<Integer>(selected);
    }

    public void clearSelected() {
        selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A recycled row is reused when offered. Avatar, texts, count, tick and delete button
            // are all set again below, so none keeps an old friend's state.
            row = inflater.inflate(R.layout.row_friend, parent, false);
        }

        DBFriend friend = getItem(position);
        Integer friendId = friend.getId();

        ((AvatarWidget) row.findViewById(R.id.row_friend_avatar_widget)).setUserId(friendId);
        ((TextView) row.findViewById(R.id.row_friend_name_text)).setText(friend.getFullname());
        ((TextView) row.findViewById(R.id.row_friend_username_text)).setText(friend.getUsername());

        TextView alarmCountText = (TextView) row.findViewById(R.id.row_friend_alarm_count_text);
        if (showAlarmCount) {
            Integer alarms = friend.getNumberOfAlarms();
            // A missing count shows as 0 rather than passing null to the format string.
            alarmCountText.setText(getContext().getString(R.string.row_friend_alarm_count,
                    alarms == null ? 0 : alarms));
            alarmCountText.setVisibility(View.VISIBLE);
        } else {
            alarmCountText.setVisibility(View.GONE);
        }

        // The null check keeps rows without an id unticked, even if null was added through
        // setSelected.
        boolean isSelected = friendId != null && selected.contains(friendId);
        row.findViewById(R.id.row_friend_selected_text)
                .setVisibility(isSelected ? View.VISIBLE : View.GONE);

        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.row_friend_delete_button);
        // Passes the server id, so the delete marker must hold server ids for this adapter.
        bindDeleteButton(deleteButton, friendId);

        return row;
    }
}
