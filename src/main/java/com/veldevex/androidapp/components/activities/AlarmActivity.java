/*
 * Edits an existing alarm or creates a new one on a single screen. onCreate finds the views,
 * attaches listeners and creates the repositories, then initAlarm either loads the stored alarm
 * named by the id extra or builds a new one at the current time. The `alarm` object is the shared
 * state: the label and repeat dialogs and the tone and group results all change it and then call
 * updateDisplay, which pushes its fields back into the time picker and rows and looks up the tone
 * and group. Tone and group are chosen in other activities started for result and arrive through
 * onActivityResult. Saving checks tone and name, fills in single-fire or weekly values, checks for
 * a conflict and hands the alarm to AlarmEventManager before finishing.
 */
package com.veldevex.androidapp.components.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.daos.DBGroup;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmsRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.AlarmSettingsRow;
import com.veldevex.androidapp.components.widgets.VeldevexEditText;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.basic.DateTimeUtils;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlarmActivity extends VeldevexSlidingActivity {

    /**
     * Request codes tell onActivityResult which child screen is returning.
     */
    private static final int REQUEST_CODE_LOAD_VELDEVEX = 0;
    private static final int REQUEST_CODE_SELECT_GROUP = 1;

    // Logging stuff
    private final String TAG = getClass().getSimpleName();

    /**
     * Null until initAlarm runs at the end of onCreate; every click handler and result handler
     * assumes it is set.
     */
    private DBAlarm alarm;
    /**
     * Recomputed by updateDisplay from the alarm's ringtone id; save is refused while it is null,
     * so an alarm whose ringtone is unset or does not resolve in the repository cannot be saved.
     */
    private DBAlarmTone selectedAlarmTone = null;
    /**
     * Only used to fill the group row's text.
     */
    private DBGroup selectedGroup = null;

    /**
     * Rebuilt each time the repeat dialog opens; the dialog's OK listener reads the checked state
     * of each day from it.
     */
    private Map<DaysOfWeek, ToggleButton> daysMap;

    // utility objects
    private InputMethodManager inputMethodManager;
    private LayoutInflater layoutInflater;

    // repositories
    private AlarmsRepository alarmsRepository;
    private AlarmTonesRepository alarmTonesRepository;

    // view declarations
    private ImageButton saveAlarmButton;
    private TimePicker timePicker;
    private AlarmSettingsRow timeRow;
    private AlarmSettingsRow veldevexRow;
    private AlarmSettingsRow playMyVeldevexRow;
    private AlarmSettingsRow snoozeRow;
    private AlarmSettingsRow labelRow;
    private AlarmSettingsRow groupRow;
    private AlarmSettingsRow repeatRow;

    // state variables
    private Boolean displayUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(this);
        }
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        }

        // Views must be found before listeners are attached to them. The repositories and rows
        // must exist before initAlarm, because loadAlarm uses alarmsRepository and updateDisplay
        // writes to the rows.
        setupUI();
        setupViewBinding();
        setupRepositories();

        // Set before initAlarm so the first display already uses the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(VeldevexApplication.getContext()));

        initAlarm();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the header is restored after returning from the tone or group
        // screens.
        setHeading(R.string.title_activity_alarm);

        configureHeaderLeftButtonBack();
        configureHeaderRightButton(null);
    }

    /**
     * The two checks are independent; results with any other code, or not RESULT_OK, are ignored
     * and leave the alarm unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // select a veldevex
        if (requestCode == REQUEST_CODE_LOAD_VELDEVEX && resultCode == RESULT_OK) {
            handleLoadVeldevex(data);
        }

        // select a group
        if (requestCode == REQUEST_CODE_SELECT_GROUP && resultCode == RESULT_OK) {
            handleGroupSelected(data);
        }

    }

    private void setupUI() {

        saveAlarmButton = (ImageButton) findViewById(R.id.save_alarm_button);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        timeRow = (AlarmSettingsRow) findViewById(R.id.time_alarm_settings_row);
        veldevexRow = (AlarmSettingsRow) findViewById(R.id.veldevex_alarm_settings_row);
        playMyVeldevexRow = (AlarmSettingsRow) findViewById(R.id.play_my_veldevex_alarm_settings_row);
        snoozeRow = (AlarmSettingsRow) findViewById(R.id.snooze_alarm_settings_row);
        labelRow = (AlarmSettingsRow) findViewById(R.id.label_alarm_settings_row);
        groupRow = (AlarmSettingsRow) findViewById(R.id.group_alarm_settings_row);
        repeatRow = (AlarmSettingsRow) findViewById(R.id.repeat_alarm_settings_row);

    }

    private void setupViewBinding() {

        saveAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleSaveClicked();
            }
        });

        veldevexRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleVeldevexRowClicked();
            }
        });

        labelRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleLabelRowClicked();
            }
        });

        groupRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleGroupRowClicked();
            }
        });

        repeatRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleRepeatRowClicked();
            }
        });

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Copies the time only after the first display; for example, in the first
                // updateDisplay, setCurrentHour would otherwise store the new hour with the
                // picker's old minute.
                if (alarm != null && displayUpdated) {
                    alarm.setHour(hourOfDay);
                    alarm.setMinute(minute);
                }

                // The time row follows the picker even before the first display.
                timeRow.setData(DateTimeUtils.displayTime(hourOfDay, minute));
            }
        });
    }

    /**
     * Opens the tone list for result; the chosen tone id comes back through handleLoadVeldevex.
     */
    private void handleVeldevexRowClicked() {

        Intent intent = new Intent(this, AlarmTonesActivity.class);
        intent.putExtra("INTENT_PARAM_LOAD_VELDEVEX", true);
        intent.putExtra("INTENT_PARAM_ADD_VELDEVEX ", true);
        intent.putExtra("INTENT_PARAM_SHOW_SYSTEM_TONES", true);
        startActivityForResult(intent, REQUEST_CODE_LOAD_VELDEVEX);
    }

    private void handleLabelRowClicked() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.label_label);

        // Inflated without a parent because the dialog, not this activity's layout, hosts the
        // view.
        View dialogView = layoutInflater.inflate(R.layout.dialog_update_alarm_label, null);
        alert.setView(dialogView);

        final VeldevexEditText labelText = (VeldevexEditText) dialogView.findViewById(R.id.alarm_label_text);
        // Pre-filled with the current name so OK without edits keeps it.
        labelText.setText(alarm.getAlarmName());

        alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // SHOW_FORCED toggles the keyboard, so calling it again from either button or a
                // cancel hides the keyboard opened below.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                alarm.setAlarmName(labelText.getText().toString());
                // Refreshes the label row.
                updateDisplay();
            }
        });

        alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        alert.show();

        // Focus and the keyboard are requested after show so the keyboard opens for the dialog's
        // field; each button or cancel toggles it closed again.
        labelText.requestFocus();
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void handleGroupRowClicked() {

        Intent intent = new Intent(this, SelectGroupActivity.class);
        intent.putExtra("INTENT_PARAM_SHOW_NO_GROUP", true);
        startActivityForResult(intent, REQUEST_CODE_SELECT_GROUP);
    }

    /**
     * Builds fresh toggle buttons from the alarm's current days each time, so cancelling discards
     * any taps.
     */
    private void handleRepeatRowClicked() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.label_repeat);
        alert.setView(setupDayCheckedTextViews());
        alert.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Starts from an empty set, so only the checked days survive. For example, Monday
                // and Friday checked give that two-day set with repeat on. With nothing checked
                // the set is empty, repeat turns off and the row shows "Never".
                Set<DaysOfWeek> daysSet = new HashSet<>();
                for (DaysOfWeek d : DaysOfWeek.values()) {
                    toggleDays(daysSet, d, daysMap.get(d).isChecked());
                }

                alarm.setRepeatWeekly(!daysSet.isEmpty());
                alarm.setDays(daysSet);

                updateDisplay();
            }
        });

        alert.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });


        alert.show();
    }

    private void handleLoadVeldevex(Intent data) {

        // if the load veldevex screen returned a tone then use it for the alarm
        Integer alarmToneId = data.getIntExtra("INTENT_PARAM_ALARM_TONE_ID", 0);

        if (alarmToneId > 0) {

            alarm.setRingtoneId(alarmToneId);
            updateDisplay();
        }

    }

    private void handleGroupSelected(Intent data) {

        // The group id arrives as a long and is narrowed to int. A value of -1 clears the group
        // (null, shown as an empty row); any other value is stored as the group id.
        Integer groupId = (int) data.getLongExtra("INTENT_PARAM_GROUP_ID", 0);
        alarm.setGroupId(groupId == -1 ? null : groupId);

        updateDisplay();
    }

    private void setupRepositories() {
        if (alarmsRepository == null) {
            alarmsRepository = new AlarmsRepository(this);
        }

        if (alarmTonesRepository == null) {
            alarmTonesRepository = new AlarmTonesRepository(this);
        }
    }

    /**
     * Builds one square toggle per DaysOfWeek value, each an eighth of the screen width; for
     * example, a 1080 px screen gives 135 px buttons. Each button is labelled with the first
     * character of the day's name.
     */
    private LinearLayout setupDayCheckedTextViews() {

        Set<DaysOfWeek> selectedDays = alarm.getDays();

        LinearLayout daysLayout = new LinearLayout(this);
        daysMap = new HashMap<>();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;

        int checkBoxWidth = width / 8;

        for (DaysOfWeek d : DaysOfWeek.values()) {

            ToggleButton checkBox = new ToggleButton(this);

            checkBox.setText(d.toString().substring(0, 1));
            checkBox.setTextOn(d.toString().substring(0, 1));
            checkBox.setTextOff(d.toString().substring(0, 1));
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(checkBoxWidth, checkBoxWidth));
            checkBox.setBackgroundResource(R.drawable.st_bg_checkable_day);
            checkBox.setTextColor(getResources().getColor(R.color.st_txt_checkable_day));
            // Reads the alarm's day set, so that set must be non-null when the dialog opens.
            checkBox.setChecked(selectedDays.contains(d));

            daysLayout.addView(checkBox);
            daysMap.put(d, checkBox);
        }

        return daysLayout;
    }

    private void handleSaveClicked() {

        // if no sound has been selected tell the user
        if (selectedAlarmTone == null) {
            Toast.makeText(this, "Please select alarm tone", Toast.LENGTH_LONG).show();
        } else if (alarm.getAlarmName() == null || alarm.getAlarmName().isEmpty()) {
            Toast.makeText(this, "Please enter an alarm name", Toast.LENGTH_LONG).show();
        } else {
            // Captured before setupRepeatWeeklyValues forces a single-fire alarm active, so a
            // conflict can restore it.
            Boolean wasActive = alarm.isActive();
            setupRepeatWeeklyValues();
            // The weekly or single-fire values must be filled in first, because the conflict check
            // sees the alarm as it would be saved.
            if (AlarmEventManager.getInstance().checkForConflict(alarm, false)) {
                undoRepeatWeeklyValues(wasActive);
                Toast.makeText(this, R.string.toast_alarm_conflict, Toast.LENGTH_LONG).show();
            } else {
                saveAlarm();
            }
        }
    }

    /**
     * Makes the day's membership match `active`; set add and remove already ignore present and
     * absent items, so the contains checks only skip calls that would change nothing.
     */
    private void toggleDays(Set<DaysOfWeek> daysSet, DaysOfWeek day, Boolean active) {
        if (active && !daysSet.contains(day)) {
            daysSet.add(day);
        }
        if (!active && daysSet.contains(day)) {
            daysSet.remove(day);
        }
    }

    private void initAlarm() {

        Intent intent = getIntent();
        // A missing extra or an id of zero or less starts a new alarm; a positive id loads the
        // stored one.
        if (intent.hasExtra("INTENT_PARAM_ALARM_ID")) {

            Long id = intent.getLongExtra("INTENT_PARAM_ALARM_ID", 0);

            // if the id is invalid then load the current time and select defaults
            if (id <= 0) {
                setupNewAlarm();
            }
            // a valid id was passed so load the existing alarm
            else {
                loadAlarm(id);
            }
        }
        // start up default loading the current time and select defaults
        else {
            setupNewAlarm();
        }
    }

    // get the current time and load the time selector with it
    private void setupNewAlarm() {

        alarm = new DBAlarm();

        Calendar calendar = Calendar.getInstance();

        alarm.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        alarm.setMinute(calendar.get(Calendar.MINUTE));
        // The time row is set here directly; updateDisplay below only moves the picker.
        timeRow.setData(DateTimeUtils.displayTime(alarm.getHour(), alarm.getMinute()));

        alarm.setAlarmName("");

        alarm.setSnooze(false);
        alarm.setPlayMyAlarm(false);
        alarm.setActive(true);

        alarm.setRepeatWeekly(false);

        // Preselects the tone with system id 8 when it exists; otherwise no ringtone is set here
        // and save is refused until the user picks one.
        DBAlarmTone dbAlarmTone = AlarmToneManager.getInstance().getAlarmToneBySystemId(8);

        if (dbAlarmTone != null) {
            alarm.setRingtoneId(dbAlarmTone.getLocalId());
        }

        updateDisplay();
    }

    private void loadAlarm(long id) {

        // The long id is narrowed to int for the repository lookup.
        alarm = alarmsRepository.getById((int) id);

        // A saved single-fire alarm keeps the one day chosen by setupRepeatWeeklyValues; clearing
        // it stops the repeat dialog from showing that day checked, and save again treats the
        // alarm as single fire.
        if (!alarm.isRepeatWeekly()) {
            alarm.setDays(new HashSet<DaysOfWeek>());
        }

        updateDisplay();
    }

    private void saveAlarm() {

        alarm.setMyAlarm(true);
        // Snooze and play toggles are only copied from the rows into the alarm here at save time.
        alarm.setSnooze(snoozeRow.getDataBoolean());
        alarm.setPlayMyAlarm(playMyVeldevexRow.getDataBoolean());
        alarm.setRequiresUpload(true);
        alarm.setRequiresDelete(false);

        // A local id of 0 marks an alarm not yet stored; only new alarms are forced active, and
        // both branches set the current session user.
        if (alarm.getLocalId() == 0) {
            alarm.setActive(true);
            alarm.setUserId(SessionManager.getInstance().getUserId());
        } else {
            alarm.setUserId(SessionManager.getInstance().getUserId());
        }

        // The alarm is stored before the next alarm is scheduled, so the schedule can include it.
        AlarmEventManager.getInstance().createOrUpdate(alarm);
        AlarmEventManager.getInstance().programNextAlarm();
        AlarmEventManager.getInstance().updateAlarms();

        // Returns to the previous screen once the alarm is stored and scheduled.
        finish();
    }

    /**
     * An empty day set means single fire. The alarm then gets a concrete date and one day in its
     * set; otherwise it is just marked as weekly.
     */
    private void setupRepeatWeeklyValues() {

        // check to see if the alarm is a repeating alarm or a single fire alarm
        if (alarm.getDays().isEmpty()) {

            Log.i(TAG, "Single Fire Alarm");

            alarm.setActive(true);
            alarm.setRepeatWeekly(false);

            Calendar calendar = Calendar.getInstance();
            Integer currentMinute = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
            Integer alarmMinute = (alarm.getHour() * 60) + alarm.getMinute();

            // Moves to tomorrow when the alarm time is not later than now. At 14:30 (870 minutes),
            // 07:15 (435) goes to tomorrow, 15:00 (900) stays today, and 14:30 itself goes to
            // tomorrow.
            calendar.add(Calendar.DATE, alarmMinute <= currentMinute ? 1 : 0);
            calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
            calendar.set(Calendar.MINUTE, alarm.getMinute());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            alarm.setSingleFireDate(calendar.getTime());

            calendar.setFirstDayOfWeek(Calendar.SUNDAY);

            // get the alarm day and subtract one from it, this way Sunday will be 0, Monday will be 1 etc.
            Integer alarmDayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;

            // create a new set holding only the alarm day
            Set<DaysOfWeek> days = new HashSet<>();
            days.add(DaysOfWeek.values()[alarmDayIndex]);

            // only the alarm day can be selected so set it
            alarm.setDays(days);
        } else {
            Log.i(TAG, "Repeating Alarm");

            // repeating is set to true
            alarm.setRepeatWeekly(true);
        }

    }

    /**
     * Reverses setupRepeatWeeklyValues after a conflict so the user can keep editing: it restores
     * the active flag and, for a single-fire alarm, empties the one-day set again.
     */
    private void undoRepeatWeeklyValues(Boolean wasActive) {

        alarm.setActive(wasActive);

        // if the alarm isn't repeating then clear the day it was given for the conflict check
        if ( !alarm.isRepeatWeekly() ) {
            alarm.setDays(new HashSet<DaysOfWeek>());
        }
    }

    /**
     * Pushes the alarm's fields into the picker and rows. The tone and group are looked up again
     * on each call, so a changed id shows its new name immediately.
     */
    private void updateDisplay() {

        // On later calls, setting the picker fires the time listener, which writes the same values
        // back into the alarm.
        timePicker.setCurrentHour(alarm.getHour());
        timePicker.setCurrentMinute(alarm.getMinute());

        if (!displayUpdated) {
            snoozeRow.setDataBoolean(alarm.isSnooze());
            playMyVeldevexRow.setDataBoolean(alarm.isPlayMyAlarm());
        }

        labelRow.setData(alarm.getAlarmName());

        if (alarm.isRepeatWeekly()) {
            repeatRow.setData(DateTimeUtils.convertDaysSetToString(alarm.getDays()));
        } else {
            repeatRow.setData("Never");
        }

        // No ringtone id, or an id not found in the repository, leaves the tone null and the tone
        // row empty.
        selectedAlarmTone = alarm.getRingtoneId() != null ? alarmTonesRepository.getById(alarm.getRingtoneId()) : null;
        veldevexRow.setData(selectedAlarmTone != null ? selectedAlarmTone.getAlarmToneName() : "");

        selectedGroup = alarm.getGroupId() != null ? GroupManager.getInstance().getGroup(alarm.getGroupId(), false) : null;
        groupRow.setData(selectedGroup != null ? selectedGroup.getGroupName() : "");

        // After this, picker changes are copied into the alarm and the snooze and play rows are no
        // longer overwritten.
        displayUpdated = true;
    }
}
