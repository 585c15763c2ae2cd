/*
 * ListView adapter that shows a friend's alarm events as time, next day and label. Its
 * per-position helpers let screens read the same values getView shows. Unlike the deletable
 * adapters, it wraps the caller's list directly, so clear or add on the adapter change that list.
 * ownAlarms is a static filter for a raw event list. getHasExistingVeldevex reads SessionManager
 * and needs a session that holds a user id.
 */
package com.veldevex.androidapp.components.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.VeldevexDto;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.util.basic.CompareUtils;
import com.veldevex.androidapp.util.basic.DateTimeUtils;
import com.veldevex.androidapp.util.os.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of a friend's alarm events: time, next alarm day and label. Row ids are the event ids
 * (AlarmEventDto.getId()).
 */
public class EventDtoListAdapter extends ArrayAdapter<AlarmEventDto> {

    private final LayoutInflater inflater;

    public EventDtoListAdapter(Context context, int resource, List<AlarmEventDto> events) {
        super(context, resource, events);
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * The alarms a friend set for themselves (their sender is their target), sorted by
     * AlarmEventDto's natural order; veldevexes others sent them are left out.
     */
    public static List<AlarmEventDto> ownAlarms(List<AlarmEventDto> events) {
        List<AlarmEventDto> own = new ArrayList<>();
        // Keeps events whose target and sender person ids match by CompareUtils.compare: target 5
        // with sender 5 is kept, target 5 with sender 8 is dropped. The input list is not changed.
        // The new list is sorted in place by AlarmEventDto's compareTo.
        for (AlarmEventDto a : events)
            if (CompareUtils.compare(a.getTargetPersonId(), a.getSenderPersonId()))
                own.add(a);
        Collections.sort(own);
        return own;
    }

    @Override
    public long getItemId(int position) {
        Integer id = getItem(position).getId();
        // Events without an id report -1, so all such rows share that id.
        return id == null ? -1 : id;
    }

    /**
     * The name of the next day the alarm fires, or "No Days Set" when there is none; empty when
     * the event has no fire time.
     */
    public String getEventDate(int position) {
        AlarmEventDto event = getItem(position);
        if (event.getHour() == null) {
            return "";
        }
        // When this returns null, the no-days string resource is shown instead of a day name.
        DaysOfWeek nextAlarmDay = DateTimeUtils.findNextAlarmDay(event);
        if (nextAlarmDay == null) {
            return getContext().getString(R.string.row_event_no_days);
        }
        // DaysOfWeek.toString supplies the day text shown in the row.
        return nextAlarmDay.toString();
    }

    /**
     * The fire time as DateTimeUtils.displayTime shows it; empty when the event has no fire time.
     */
    public String getEventTime(int position) {
        AlarmEventDto event = getItem(position);
        // Only hour is checked; minute is passed to displayTime as it is.
        if (event.getHour() == null) {
            return "";
        }
        return DateTimeUtils.displayTime(event.getHour(), event.getMinute());
    }

    /**
     * A missing enabled flag counts as enabled, as DBAlarm.setActive treats null.
     */
    public boolean getIsEnabled(int position) {
        Boolean enabled = getItem(position).getEnabled();
        // Example: null gives true, TRUE gives true and FALSE gives false.
        return enabled == null || enabled;
    }

    /**
     * True when the session user already has a veldevex among the event's triggas.
     */
    public boolean getHasExistingVeldevex(int position) {
        List<VeldevexDto> triggas = getItem(position).getTriggas();
        if (triggas == null) {
            return false;
        }
        // The session must hold a user id here. equals is called on it, so a null would throw as
        // soon as the list has a trigga.
        Integer userId = SessionManager.getInstance().getUserId();
        for (VeldevexDto trigga : triggas) {
            // Calling equals on the session id lets a null sender id simply not match.
            if (userId.equals(trigga.getSenderId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused when offered. All three texts are set again below, so no
        // previous event shows through.
        if (row == null) {
            row = inflater.inflate(R.layout.row_event, parent, false);
        }

        ((TextView) row.findViewById(R.id.row_event_time_text)).setText(getEventTime(position));
        ((TextView) row.findViewById(R.id.row_event_date_text)).setText(getEventDate(position));
        ((TextView) row.findViewById(R.id.row_event_label_text)).setText(getItem(position).getLabel());

        return row;
    }
}
