/*
 * ListView adapter showing the user's alarms. It is built on DeletableListAdapter, which supplies
 * the copied row list, the inflater and the single delete marker. getView fills each row from a
 * DBAlarm, using DateTimeUtils for the time and the repeat days. It hands the delete button to
 * bindDeleteButton, so only the marked row shows it.
 */
package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.util.basic.DateTimeUtils;

import java.util.List;

/**
 * Alarm rows: time, name and repeat days and, on the row marked for deletion, a delete button.
 * Row ids are the alarms' local ids (DBAlarm.getLocalId()).
 */
public class AlarmListAdapter extends DeletableListAdapter<DBAlarm> {

    /**
     * The last flag is not used; the only caller passes false. The adapter keeps its own copy of
     * the list.
     */
    public AlarmListAdapter(Context context, int resource, List<DBAlarm> alarms, boolean deletable,
                            boolean unused) {
        super(context, resource, alarms, deletable);
    }

    @Override
    public long getItemId(int position) {
        // Local ids are also what toggleDeleteId must be given, since getView checks the marker
        // against the same value.
        return getItem(position).getLocalId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused when the ListView supplies one. Every view in it is reset
        // below, so nothing from its previous alarm remains.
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
        // The row's local id is compared with the delete marker; the button is shown only on a
        // match.
        bindDeleteButton(deleteButton, localId);

        return row;
    }
}
