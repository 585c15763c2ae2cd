/*
 * Date/time step that pushes the choice forward instead of returning it. initPickers fills both
 * pickers once, from the incoming extras or the current time, and registers this activity as the
 * date listener. The time listener is registered on each resume. Every change rewrites the two
 * labels through onDateChanged and onTimeChanged. onResume also reads the friend ids from the
 * launching intent, and the header tick sends them with the date, hour and minute to
 * SendVeldevexActivity.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.basic.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date/time step of the send flow. It mirrors the choice in two labels and forwards it, together
 * with the friend ids, to SendVeldevexActivity instead of returning a result.
 */
public class SelectDateTimeFlowActivity extends VeldevexSlidingActivity implements TimePicker.OnTimeChangedListener,
                                                                    DatePicker.OnDateChangedListener {

    private DatePicker datePicker;

    private TimePicker timePicker;

    private TextView selectedDateText;

    private TextView selectedTimeText;

    private Long friendId;

    private String friendName;
    boolean hasMultiple = false;

    /**
     * Filled from the INTENT_PARAM_FRIEND_IDS extra on each resume; stays null when the extra is
     * absent and is then forwarded as null.
     */
    private int[] friendIds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date_time);
        // The pickers are set once; a resume keeps what the user has picked since.
        setupUI();
        initPickers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupUI();
        setupViewBinding();
        // Set on each resume so the time picker follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(VeldevexApplication.getContext()));
        setHeading(R.string.title_activity_select_date_time);
        // Read on resume rather than in onCreate, so the ids always match the current launching
        // intent.
        initFriendIds();
    }

    @Override
    public void  onTimeChanged(TimePicker view, int hourOfDay, int minute) {
            // Reads the hour and minute back from the picker rather than from the parameters; the
            // displayed values are the same.
            selectedTimeText.setText(
                    DateTimeUtils.displayTime(
                            view.getCurrentHour(),
                            view.getCurrentMinute()));
    }

    @Override
    public void  onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            selectedDateText.setText(DateTimeUtils.displayDate(year, monthOfYear, dayOfMonth));
    }

    private void setupUI() {
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        selectedTimeText = (TextView) findViewById(R.id.selected_time_text);
        selectedDateText = (TextView) findViewById(R.id.selected_date_text);
    }

    private void setupViewBinding() {
        // Only the time listener is attached here; the date listener is attached by
        // datePicker.init in initPickers.
        timePicker.setOnTimeChangedListener(this);

        configureHeaderLeftButtonBack();
        configureHeaderRightButton(R.drawable.st_bg_header_tick_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDoneClicked();
            }
        });
    }

    private void handleDoneClicked() {
        Intent sendVeldevexIntent = new Intent(this, SendVeldevexActivity.class);
        // Year minus 1900 and a 0-based month, as the Date constructor expects; the Date marks
        // local midnight of the chosen day.
        Date date = new Date(
                datePicker.getYear() - 1900,
                datePicker.getMonth(),
                datePicker.getDayOfMonth()
        );

        // Brings an existing SendVeldevexActivity in the task to the front instead of creating
        // another instance.
        sendVeldevexIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        sendVeldevexIntent.putExtra("INTENT_PARAM_DATE", date);
        sendVeldevexIntent.putExtra("INTENT_PARAM_HOUR",timePicker.getCurrentHour());
        sendVeldevexIntent.putExtra("INTENT_PARAM_MINUTE",timePicker.getCurrentMinute());
        sendVeldevexIntent.putExtra("INTENT_PARAM_FRIEND_IDS",friendIds);
        // This activity does not finish itself here. When it was started with
        // FLAG_ACTIVITY_NO_HISTORY, as SelectFriendAlarmsActivity does, Android removes it from
        // the back stack once it is no longer visible.
        startActivity(sendVeldevexIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void initPickers() {
        Intent intent = getIntent();
        if(intent.hasExtra("INTENT_PARAM_DATE")) {

            Date veldevexDate = (Date)intent.getSerializableExtra("INTENT_PARAM_DATE");
            Integer day = veldevexDate.getDate();
            // init sets the date and registers this activity as the OnDateChangedListener in one
            // call; getYear plus 1900 undoes the Date offset.
            datePicker.init(
                    veldevexDate.getYear() + 1900,
                    veldevexDate.getMonth(),
                    day,
                    this
                );

            // Missing hour or minute extras fall back to 0.
            timePicker.setCurrentHour(intent.getIntExtra("INTENT_PARAM_HOUR", 0));
            timePicker.setCurrentMinute(intent.getIntExtra("INTENT_PARAM_MINUTE", 0));
        } else {
            Calendar calendar = Calendar.getInstance();

            // With no date extra, both pickers start at the current date and time.
            datePicker.init(
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH),
                    this
                );

            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        // Fill the selected date/time labels with the initial picker values
        onDateChanged(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        // This runs after both pickers are set, so the labels show the final starting values.
        onTimeChanged(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute());
    }

    private void initFriendIds() {
        Intent intent = getIntent();
        if(intent.hasExtra("INTENT_PARAM_FRIEND_IDS")) {
            friendIds = intent.getIntArrayExtra("INTENT_PARAM_FRIEND_IDS");
        }
    }

    private void updateSelectedDateTime(int year, int monthOfYear, int dayOfMonth) {
        selectedDateText.setText(DateTimeUtils.displayDate(year, monthOfYear, dayOfMonth));
    }
}
