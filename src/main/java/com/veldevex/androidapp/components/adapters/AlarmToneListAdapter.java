package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.util.basic.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Alarm tone rows: a play button, the tone name and duration and, on the row marked for deletion,
 * a delete button. Row ids are the tones' local ids (DBAlarmTone.getLocalId()). The hosting
 * Context is the click listener of both buttons: play_alarm_tone_imagebutton is tagged with the
 * DBAlarmTone, delete_alarm_tone_button with the Integer local id.
 */
public class AlarmToneListAdapter extends ArrayAdapter<DBAlarmTone> {

    private final LayoutInflater inflater;

    /**
     * True when the hosting Context handles the delete button.
     */
    private final boolean deletable;

    /**
     * True while the list is used to pick a tone; no delete button is shown then.
     */
    private final boolean selectMode;

    private Integer mDeleteId;

    /**
     * The fifth argument is not used; the only caller passes false. The adapter keeps its own copy
     * of the list.
     */
    public AlarmToneListAdapter(Context context, int resource, List<DBAlarmTone> alarmTones,
                                boolean deletable, boolean unused, Boolean selectMode) {
        super(context, resource, new ArrayList<DBAlarmTone>(alarmTones));
        this.inflater = LayoutInflater.from(context);
        this.deletable = deletable;
        this.selectMode = Boolean.TRUE.equals(selectMode);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getLocalId();
    }

    public Integer getDeleteId() {
        return mDeleteId;
    }

    /**
     * Marks the tone for deletion, or unmarks it when it is already marked, and redraws.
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
            row = inflater.inflate(R.layout.row_alarm_tone, parent, false);
        }

        DBAlarmTone alarmTone = getItem(position);
        Integer localId = alarmTone.getLocalId();

        ImageButton playButton = (ImageButton) row.findViewById(R.id.play_alarm_tone_imagebutton);
        playButton.setTag(alarmTone);
        playButton.setOnClickListener((View.OnClickListener) getContext());

        ((TextView) row.findViewById(R.id.row_alarm_tone_name_text))
                .setText(alarmTone.getAlarmToneName());
        ((TextView) row.findViewById(R.id.row_alarm_tone_duration_text))
                .setText(DateTimeUtils.convertSecondsToListDuration(alarmTone.getDuration()));

        ImageButton deleteButton = (ImageButton) row.findViewById(R.id.delete_alarm_tone_button);
        if (deletable && !selectMode && localId.equals(mDeleteId)) {
            deleteButton.setTag(localId);
            deleteButton.setOnClickListener((View.OnClickListener) getContext());
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        return row;
    }
}
