/*
 * Base ArrayAdapter for lists whose rows may be deleted one at a time. Subclasses decide which id
 * counts, local or server, by what they pass to bindDeleteButton from getView; toggleDeleteId must
 * be given that same kind of id. setData replaces the rows through clear and addAll, and a delete
 * mark set earlier stays in place afterwards. When that id appears again, its row still shows the
 * button.
 */
package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * What the list adapters share: their own copy of the rows, and one row marked for deletion that
 * shows a delete button tagged with the row's Integer id.
 */
abstract class DeletableListAdapter<T> extends ArrayAdapter<T> {

    protected final LayoutInflater inflater;

    /**
     * True when the hosting Context is a View.OnClickListener that handles the delete button.
     */
    private final boolean deletable;

    /**
     * Null when no row is marked. Subclasses may set it directly, as FriendAdapter.setmDeleteId
     * does.
     */
    protected Integer mDeleteId;

    /**
     * The adapter keeps its own copy of the list, so clear, addAll and setData never change the
     * caller's list.
     */
    DeletableListAdapter(Context context, int resource, List<T> items, boolean deletable) {
        super(context, resource, new ArrayList<T>(items));
        this.inflater = LayoutInflater.from(context);
        this.deletable = deletable;
    }

    public void setData(List<T> items) {
        // A null list throws a NullPointerException here, before clear runs, so the old rows
        // remain shown.
        List<T> copy = new ArrayList<T>(items);
        clear();
        addAll(copy);
    }

    public Integer getDeleteId() {
        return mDeleteId;
    }

    /**
     * Marks the row with this id for deletion, or unmarks it when it is already marked, and
     * redraws.
     */
    public void toggleDeleteId(int id) {
        // mDeleteId == id unboxes the Integer to compare values, so the null check must come
        // first. Example: with 7 marked, toggleDeleteId(7) clears the mark and toggleDeleteId(9)
        // moves it to 9.
        if (mDeleteId != null && mDeleteId == id) {
            mDeleteId = null;
        } else {
            mDeleteId = id;
        }
        notifyDataSetChanged();
    }

    /**
     * Shows the delete button on the marked row, its click going to the hosting Context, and hides
     * it on the others.
     */
    protected void bindDeleteButton(ImageButton deleteButton, Integer id) {
        // equals compares the Integer values rather than references, and a null id never matches.
        // Rows without an id therefore never show the button.
        if (deletable && id != null && id.equals(mDeleteId)) {
            deleteButton.setTag(id);
            // This cast throws a ClassCastException when the hosting Context does not implement
            // View.OnClickListener, so deletable may only be true for a Context that does.
            deleteButton.setOnClickListener((View.OnClickListener) getContext());
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }
}
