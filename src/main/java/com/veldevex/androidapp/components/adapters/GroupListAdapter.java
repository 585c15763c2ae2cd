/*
 * Builds one list row per DBGroup, reusing a recycled row view when one is passed in. The
 * inherited deletable list adapter supplies the inflater and the delete-button binding. This class
 * supplies the row layout, the name text and the group id handed to that binding.
 */
package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.orm.daos.DBGroup;

import java.util.List;

/**
 * Group rows: the group name and, on the row marked for deletion, a delete button. Row ids are the
 * groups' server ids (DBGroup.getId()). getView also works with a null parent, for screens that
 * add the rows to a layout themselves.
 */
public class GroupListAdapter extends DeletableListAdapter<DBGroup> {

    /**
     * The last flag is not used; every caller passes false. The adapter keeps its own copy of the
     * list.
     */
    public GroupListAdapter(Context context, int resource, List<DBGroup> groups, boolean deletable,
                            boolean unused) {
        super(context, resource, groups, deletable);
    }

    @Override
    public long getItemId(int position) {
        Integer id = getItem(position).getId();
        // A group that has no server id yet reports -1; a group with id 42 reports 42.
        return id == null ? -1 : id;
    }

    public String getGroupName(int position) {
        return getItem(position).getGroupName();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false, so the row comes back unattached and the ListView or the
            // caller's own layout adds it. With a null parent, the layout params on row_group's
            // root are not applied.
            row = inflater.inflate(R.layout.row_group, parent, false);
        }

        DBGroup group = getItem(position);
        Integer groupId = group.getId();

        ((TextView) row.findViewById(R.id.row_group_name_text)).setText(group.getGroupName());

        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.row_group_delete_button);
        // Bound on every call, recycled rows included, with the group id at this position.
        bindDeleteButton(deleteButton, groupId);

        return row;
    }
}
