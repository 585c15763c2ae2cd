/*
 * Shows the user's alarms from AlarmEventManager in a single adapter that is refreshed in place. A
 * tap opens AlarmActivity for that alarm, a long press toggles a row's delete mark, and the header
 * plus button opens AlarmActivity with no id. The delete image button marks the alarm for
 * deletion, reloads the list and asks the manager to update alarms and program the next one. An
 * AlarmsUpdatedEvent also triggers a reload.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.events.AlarmsUpdatedEvent;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.repositories.AlarmsRepository;
import com.veldevex.androidapp.components.adapters.AlarmListAdapter;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

import java.util.List;

public class AlarmsActivity extends VeldevexSlidingActivity implements
        View.OnClickListener {
    private static final int CONTEXT_MENU_EDIT = 0;

    private static final int CONTEXT_MENU_DELETE = 1;

    private ListView alarmsListView;

    private AlarmsRepository alarmsRepository;

    private List<DBAlarm> alarms;

    private AlarmListAdapter alarmListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarms);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupUI();
        setupViewBinding();

        alarmsRepository = new AlarmsRepository(this);

        setHeading(R.string.title_activity_alarms);
        // Passes false for updateFromNetwork, so resuming loads the list without asking for a
        // network refresh.
        loadAlarms(false);
    }

    @Override
    public void onClick(View v) {
        if (v instanceof ImageButton) {
            // Every ImageButton routed here is treated as a delete button whose tag is the alarm
            // id as an Integer.
            Integer alarmId = (Integer) v.getTag();
            deleteAlarm(alarmId);
        }
    }

    /**
     * Reloads from local data whenever an AlarmsUpdatedEvent is delivered to this method.
     */
    public void onEventMainThread(AlarmsUpdatedEvent alarmsUpdatedEvent) {
        loadAlarms(false);
    }

    private void setupUI() {
        alarmsListView = (ListView) this.findViewById(R.id.alarms_list_view);
    }

    private void setupViewBinding() {
        alarmsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the row already marked for deletion only clears the mark; any other tap
                // opens that alarm.
                Integer deleteId = alarmListAdapter.getDeleteId();
                if (deleteId != null && deleteId.equals((int) id)) {
                    alarmListAdapter.toggleDeleteId((int) id);
                } else {
                    gotoAlarm(id);
                }
            }

        });
        alarmsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                alarmListAdapter.toggleDeleteId((int) id);
                return true;
            }
        });

        configureHeaderLeftButtonMenu();
        configureHeaderRightButton(
                R.drawable.st_bg_header_plus_button,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleCreateAlarmClicked();
                    }
                });

    }

    private void handleCreateAlarmClicked() {

        Intent intent = new Intent(this, AlarmActivity.class);
        startActivity(intent);
    }

    private void loadAlarms(Boolean updateFromNetwork) {

        alarms = AlarmEventManager.getInstance().getUsersAlarms(updateFromNetwork);

        // The adapter is created once and later loads call setData, so the list view keeps the
        // same adapter across resumes and events.
        if (alarmListAdapter == null) {
            alarmListAdapter = new AlarmListAdapter(this, 0, alarms, true, false);
            alarmsListView.setAdapter(alarmListAdapter);
        } else {
            alarmListAdapter.setData(alarms);
        }

    }

    private void gotoAlarm(long id) {

        Intent intent = new Intent(this, AlarmActivity.class);
        // The id is put as a long extra, so the receiving screen must read INTENT_PARAM_ALARM_ID
        // as a long.
        intent.putExtra("INTENT_PARAM_ALARM_ID", id);
        startActivity(intent);
    }

    private void deleteAlarm(Integer alarmId) {

        DBAlarm dbAlarm = alarmsRepository.getById(alarmId);

        // The alarm is flagged with requiresDelete and saved instead of being removed outright.
        // getById must find a record for alarmId.
        dbAlarm.setRequiresDelete(true);
        alarmsRepository.update(dbAlarm);
        // The list is reloaded from local data first. Then the manager is asked to update alarms
        // and to program the next alarm, so the schedule is worked out again after the change.
        loadAlarms(false);
        AlarmEventManager.getInstance().updateAlarms();
        AlarmEventManager.getInstance().programNextAlarm();
    }

}
