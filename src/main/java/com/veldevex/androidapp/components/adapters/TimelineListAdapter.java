/*
 * Turns DBTimeline entries into timeline rows for a ListView. The constructor and setData both
 * hand ArrayAdapter a fresh copy, so later changes to the caller's list never reach the adapter.
 * getView fills each row's avatar, friend name, event text and age, mapping the stored event type
 * string through describeEventType.
 */
package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.TimelineEventType;
import com.veldevex.androidapp.business.orm.daos.DBTimeline;
import com.veldevex.androidapp.components.widgets.AvatarWidget;
import com.veldevex.androidapp.util.basic.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline rows: the friend's avatar and name, what happened, and how long ago.
 */
public class TimelineListAdapter extends ArrayAdapter<DBTimeline> {

    /**
     * Built once from the constructor's context and reused for every row that has to be inflated.
     */
    private final LayoutInflater inflater;

    /**
     * The adapter keeps its own copy of the list.
     */
    public TimelineListAdapter(Context context, int resource, List<DBTimeline> timelineEvents) {
        super(context, resource, new ArrayList<DBTimeline>(timelineEvents));
        this.inflater = LayoutInflater.from(context);
    }

    public void setData(List<DBTimeline> timelineEvents) {
        // Copied first so the adapter never holds the caller's list. clear() and then addAll()
        // replace the rows, and each notifies the attached list while notifyOnChange is on, which
        // is ArrayAdapter's default.
        List<DBTimeline> copy = new ArrayList<DBTimeline>(timelineEvents);
        clear();
        addAll(copy);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.row_timeline, parent, false);
        }

        DBTimeline entry = getItem(position);

        ((AvatarWidget) row.findViewById(R.id.row_timeline_avatar_widget))
                .setUserId(entry.getFriendId());
        ((TextView) row.findViewById(R.id.row_timeline_friend_name_text))
                .setText(entry.getFriendName());
        ((TextView) row.findViewById(R.id.row_timeline_event_type_text))
                .setText(describeEventType(entry.getTimelineEventType()));

        // Shown as an age: "just now", "5m", "2h", "3d".
        Long date = entry.getDate();
        // An entry with no date shows an empty age rather than the age left on a recycled row.
        String age = "";
        if (date != null) {
            // The date is taken as milliseconds since the epoch. An entry stamped 150,000 ms
            // before now gives 150 seconds, and the long division truncates, so 150,999 ms also
            // gives 150.
            age = DateTimeUtils.convertSecondsToDuration((System.currentTimeMillis() - date) / 1000);
        }
        ((TextView) row.findViewById(R.id.row_timeline_date_text)).setText(age);

        return row;
    }

    /**
     * Text for a TimelineEventType name; an unknown name is shown as it is.
     */
    private String describeEventType(String timelineEventType) {
        // Compared from the constant's side, so a null type falls through every check and is
        // returned as null, which a TextView shows as empty.
        if (TimelineEventType.ALARM_IN.name().equals(timelineEventType)) {
            return getContext().getString(R.string.row_timeline_alarm_in);
        }
        if (TimelineEventType.ALARM_OUT.name().equals(timelineEventType)) {
            return getContext().getString(R.string.row_timeline_alarm_out);
        }
        if (TimelineEventType.FRIENDSHIP.name().equals(timelineEventType)) {
            return getContext().getString(R.string.row_timeline_friendship);
        }
        return timelineEventType;
    }
}
