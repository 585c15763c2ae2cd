package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.util.basic.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm rows: time, name and repeat days and, on the row marked for deletion, a delete button.
 * Row ids are the alarms' local ids (DBAlarm.getLocalId()).
 */
public class AlarmListAdapter extends ArrayAdapter<DBAlarm> {

    private final LayoutInflater inflater;

    /**
     * True when the hosting Context is a View.OnClickListener that handles the delete button,
     * whose tag is the Integer local id.
     */
    private final boolean deletable;

    private Integer mDeleteId;

    /**
     * The last flag is not used; the only caller passes false. The adapter keeps its own copy of
     * the list.
     */
    public AlarmListAdapter(Context context, int resource, List<DBAlarm> alarms, boolean deletable,
                            boolean unused) {
        super(context, resource, new ArrayList<DBAlarm>(alarms));
        this.inflater = LayoutInflater.from(context);
        this.deletable = deletable;
    }

    public void setData(List<DBAlarm> alarms) {
        List<DBAlarm> copy = new ArrayList<DBAlarm>(alarms);
        clear();
        addAll(copy);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getLocalId();
    }

    public Integer getDeleteId() {
        return mDeleteId;
    }

    /**
     * Marks the alarm for deletion, or unmarks it when it is already marked, and redraws.
     */
    public void toggleDeleteId(int id) {
        if (mDeleteId != null && mDeleteId == id) {
            mDeleteId = null;
        } else {
            mDeleteId = id;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.row_alarm, parent, false);
        }

        DBAlarm alarm = getItem(position);
        Integer localId = alarm.getLocalId();

        ((TextView) row.findViewById(R.id.row_alarm_time_text))
                .setText(DateTimeUtils.displayTime(alarm.getHour(), alarm.getMinute()));
        ((TextView) row.findViewById(R.id.row_alarm_name_text)).setText(alarm.getAlarmName());
        ((TextView) row.findViewById(R.id.row_alarm_days_text))
                .setText(DateTimeUtils.convertDaysSetToString(alarm));

        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.row_alarm_delete_button);
        if (deletable && localId.equals(mDeleteId)) {
            deleteButton.setTag(localId);
            deleteButton.setOnClickListener((View.OnClickListener) getContext());
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        return row;
    }
}
