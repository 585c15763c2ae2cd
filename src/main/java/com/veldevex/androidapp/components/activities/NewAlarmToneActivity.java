/*
 * Records a new alarm tone and saves it under a name the user types. onResume looks up the
 * recording widget and sets up the header each time the screen returns, and onPause stops any
 * playback. When an AlarmToneReadyEvent reaches onEvent, a dialog asks for a name. On Ok the
 * recording is saved through the widget, an upload of alarm tones starts, and the screen closes.
 */
package com.veldevex.androidapp.components.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.events.AlarmToneReadyEvent;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.components.widgets.RecordVeldevexView;
import com.veldevex.androidapp.components.widgets.VeldevexEditText;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

public class NewAlarmToneActivity extends VeldevexSlidingActivity {

    private static String TEMP_FILENAME = "audiorecordtest.mp4";

    private RecordVeldevexView recordVeldevexView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_alarm_tone);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The widget reference is looked up again on every resume, so onPause and the dialog
        // always use the current view.
        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_new_alarm_tone);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback so the tone does not keep playing while the screen is hidden; the null
        // check covers a widget that was never found.
        if (recordVeldevexView != null) recordVeldevexView.stopPlaying();
    }

    private void setupUI() {
        recordVeldevexView = (RecordVeldevexView) findViewById(R.id.record_veldevex_view);
    }

    private void setupViewBinding() {
        configureHeaderLeftButtonBack();
        configureHeaderRightButton(null);
    }

    public void onEvent(AlarmToneReadyEvent event) {

        // Inflated with no parent because the dialog supplies the container when setView attaches
        // it.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_veldevex_name, null);

        final VeldevexEditText input = (VeldevexEditText) view.findViewById(R.id.veldevex_name_text);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setView(view);

        alert.setTitle("Save Veldevex?");
        alert.setMessage("Enter Veldevex Name");

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The typed text is passed on as it stands, including an empty name.
                String value = input.getText().toString();
                // Saves first, then starts the upload, then closes, so the upload can include the
                // tone just saved.
                recordVeldevexView.saveAlarmTone(value);
                AlarmToneManager.getInstance().uploadAlarmTones();

                finish();
            }
        });

        // Cancel only closes the dialog: nothing is saved and the screen stays open.
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // Cancelled
            }
        });
        alert.show();

    }

}
