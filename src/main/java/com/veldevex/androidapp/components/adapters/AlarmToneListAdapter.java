/*
 * ListView adapter for alarm tones, built on DeletableListAdapter. It is used both to manage tones
 * and, in select mode, to pick one. Each row shows the tone name and a duration formatted by
 * DateTimeUtils, and wires its buttons to the hosting Context. That Context must therefore
 * implement View.OnClickListener, or the cast throws a ClassCastException when a row is drawn.
 */
package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.util.basic.DateTimeUtils;

import java.util.List;

/**
 * Alarm tone rows: a play button, the tone name and duration and, on the row marked for deletion,
 * a delete button. Row ids are the tones' local ids (DBAlarmTone.getLocalId()). The hosting
 * Context is the click listener of both buttons: play_alarm_tone_imagebutton is tagged with the
 * DBAlarmTone, delete_alarm_tone_button with the Integer local id.
 */
public class AlarmToneListAdapter extends DeletableListAdapter<DBAlarmTone> {

    /**
     * The fifth argument is not used; the only caller passes false. The adapter keeps its own copy
     * of the list.
     */
    public AlarmToneListAdapter(Context context, int resource, List<DBAlarmTone> alarmTones,
                                boolean deletable, boolean unused, Boolean selectMode) {
        // No delete button is shown while the list is used to pick a tone.
        super(context, resource, alarmTones, deletable && !Boolean.TRUE.equals(selectMode));
    }

    @Override
    public long getItemId(int position) {
        // Local ids, matching the id that bindDeleteButton compares with the delete marker.
        return getItem(position).getLocalId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // A recycled row is reused when offered. The play button, both texts and the delete
            // button are all set again below, so no state carries over from its previous tone.
            row = inflater.inflate(R.layout.row_alarm_tone, parent, false);
        }

        DBAlarmTone alarmTone = getItem(position);
        Integer localId = alarmTone.getLocalId();

        ImageButton playButton = (ImageButton) row.findViewById(R.id.play_alarm_tone_imagebutton);
        // The whole DBAlarmTone rides on the tag, so the click handler receives the tone itself.
        // The delete button's tag carries only the id.
        playButton.setTag(alarmTone);
        // Set on every row, including recycled ones, so the listener is always present whatever
        // the row showed before.
        playButton.setOnClickListener((View.OnClickListener) getContext());

        ((TextView) row.findViewById(R.id.row_alarm_tone_name_text))
                .setText(alarmTone.getAlarmToneName());
        ((TextView) row.findViewById(R.id.row_alarm_tone_duration_text))
                .setText(DateTimeUtils.convertSecondsToListDuration(alarmTone.getDuration()));

        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.delete_alarm_tone_button);
        bindDeleteButton(deleteButton, localId);

        return row;
    }
}
