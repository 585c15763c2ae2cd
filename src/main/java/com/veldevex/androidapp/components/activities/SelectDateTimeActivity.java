/*
 * Lets the user pick a date and a time and returns them to the caller as a result. The pickers
 * start from the INTENT_PARAM_DATE, INTENT_PARAM_HOUR and INTENT_PARAM_MINUTE extras when present,
 * and otherwise from the current time. Done, from either the screen button or the header tick,
 * returns the same three extras with RESULT_OK. Back returns RESULT_CANCELED.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TimePicker;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

import java.util.Calendar;
import java.util.Date;

public class SelectDateTimeActivity extends VeldevexSlidingActivity {

    private DatePicker datePicker;

    private TimePicker timePicker;

    private ImageButton doneButton;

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
    }

    private void setupUI() {
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        timePicker = (TimePicker) findViewById(R.id.time_picker);
        doneButton = (ImageButton) findViewById(R.id.done_button);
    }

    private void setupViewBinding() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDoneClicked();
            }
        });

        configureHeaderLeftButtonBack();
        configureHeaderRightButton(R.drawable.st_bg_header_tick_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDoneClicked();
            }
        });
    }

    private void handleDoneClicked() {
        Intent selectDateTimeIntent = new Intent();
        // The Date constructor takes the year minus 1900 and a 0-based month, the same base
        // DatePicker uses. The Date holds only the day at local midnight; hour and minute travel
        // as separate extras.
        Date date = new Date(
                datePicker.getYear() - 1900,
                datePicker.getMonth(),
                datePicker.getDayOfMonth()
        );

        selectDateTimeIntent.putExtra("INTENT_PARAM_DATE", date);
        // The hour is 0–23 whatever the picker's display mode.
        selectDateTimeIntent.putExtra("INTENT_PARAM_HOUR",timePicker.getCurrentHour());
        selectDateTimeIntent.putExtra("INTENT_PARAM_MINUTE", timePicker.getCurrentMinute());
        setResult(RESULT_OK, selectDateTimeIntent);
        finish();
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
            // getDate is the day of the month; adding 1900 to getYear undoes the offset used when
            // the Date was built.
            Integer day = veldevexDate.getDate();
            datePicker.updateDate(
                    veldevexDate.getYear() + 1900,
                    veldevexDate.getMonth(),
                    day
                );

            // Missing hour or minute extras fall back to 0.
            timePicker.setCurrentHour(intent.getIntExtra("INTENT_PARAM_HOUR", 0));
            timePicker.setCurrentMinute(intent.getIntExtra("INTENT_PARAM_MINUTE", 0));
        } else {
            // With no date extra only the time is set to now; the date picker keeps its own
            // starting date.
            Calendar calendar = Calendar.getInstance();

            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }
    }
}
