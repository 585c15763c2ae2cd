/*
 * Records a voice clip from the microphone into one temp file under the app's file root, plays it
 * back and saves it as a new alarm tone. The play and record buttons each toggle their action and
 * stop the other first, so the player and recorder never run together, and onPause releases both.
 * Saving needs a non-empty name: it creates a DBAlarmTone row, renames the temp file with the
 * row's local id, updates the row, starts the upload and closes the screen.
 */
package com.veldevex.androidapp.components.activities;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.IOException;

public class AlarmToneActivity extends VeldevexSlidingActivity {
    /**
     * Each recording overwrites this single file, and playback always reads it.
     */
    private static String TEMP_FILENAME = "audiorecordtest.mp4";
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    private DBAlarmTone alarmTone;
    private AlarmTonesRepository alarmTonesRepository;

    private Button playButton, recordButton, saveAlarmToneButton;
    private TextView durationText;
    private EditText alarmToneNameText;

    private boolean isRecording = false;
    private boolean isPlaying = false;
    /**
     * Set only by stopRecording; it decides whether the save button is enabled.
     */
    private boolean hasRecording = false;

    private String mFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_tone);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The temp path is worked out on each resume, before any button can use it.
        mFileName = VeldevexApplication.getContext().getFileRoot() + TEMP_FILENAME;

        setupUI();
        setupViewBinding();

        // The repository is created once and kept across later resumes.
        if (alarmTonesRepository == null) alarmTonesRepository = new AlarmTonesRepository(this);

        setHeading(R.string.title_activity_alarm_tone);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing mid-take drops the recorder without stop(), so hasRecording keeps its earlier
        // value.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
            isRecording = false;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }
    }

    private void setupUI() {
        saveAlarmToneButton = (Button) findViewById(R.id.save_alarm_tone_button);
        playButton = (Button) findViewById(R.id.play_alarm_tone_button);
        recordButton = (Button) findViewById(R.id.record_alarm_tone_button);
        durationText = (TextView) findViewById(R.id.duration_text);
        alarmToneNameText = (EditText) findViewById(R.id.alarm_tone_name_text);
    }

    private void setupViewBinding() {
        saveAlarmToneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSaveClicked();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePlayClicked();
            }
        });

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRecordClicked();
            }
        });

        configureHeaderLeftButtonBack();
        configureHeaderRightButton(null);
    }

    private void handleSaveClicked() {
        String alarmName = alarmToneNameText.getText().toString();

        if (alarmName.isEmpty()) {
            Toast.makeText(this, "Please enter a name for this Veldevex", Toast.LENGTH_LONG).show();
        } else {
            saveAlarmTone();
        }
    }

    private void handlePlayClicked() {
        if (isPlaying) {
            stopPlaying();
        } else {
            // A running take is finished before playback so that the player reads a complete file.
            if (isRecording) stopRecording();
            startPlaying();
        }
    }

    private void handleRecordClicked() {
        if (isRecording) {
            stopRecording();
        } else {
            // Playback is stopped first because the recording overwrites the file being played.
            if (isPlaying) stopPlaying();
            startRecording();
        }
    }

    private void startPlaying() {
        mediaPlayer = new MediaPlayer();
        try {
            // Throws IOException when nothing has been recorded yet; the catch below then leaves
            // isPlaying false.
            mediaPlayer.setDataSource(mFileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
            isPlaying = true;
        } catch (IOException e) {
            Log.e("prepare() failed");
            mediaPlayer.release();
            mediaPlayer = null;
            isPlaying = false;
        }
    }

    private void stopPlaying() {
        // Callers reach this only while isPlaying is true, so mediaPlayer is not null.
        mediaPlayer.release();
        mediaPlayer = null;
        isPlaying = false;
    }

    private void startRecording() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(16);
        mediaRecorder.setAudioSamplingRate(44100);
        // Each new take replaces the last one in the same temp file.
        mediaRecorder.setOutputFile(mFileName);

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecording = true;
        } catch (IOException e) {
            Log.e("prepare() failed");
            mediaRecorder.release();
            mediaRecorder = null;
            // A failed prepare leaves no recorder, so the next click tries to start recording
            // again.
            isRecording = false;
        }


    }

    private void stopRecording() {
        try {
            mediaRecorder.stop();
            hasRecording = true;
        } catch (RuntimeException e) {
            // stop() fails when no audio was captured, and the temp file holds no usable take.
            Log.e("stop() failed");
            hasRecording = false;
        }
        mediaRecorder.release();
        mediaRecorder = null;
        isRecording = false;

        // Saving is enabled only while the temp file holds a take that was stopped cleanly.
        saveAlarmToneButton.setEnabled(hasRecording);
    }

    /**
     * The row is created first to obtain its local id, which names the file. For example, local id
     * 7 gives getCachedDeviceId() + "_7.mp4". The temp file is then moved under that name and the row
     * updated before upload.
     */
    private void saveAlarmTone() {
        // A take still being recorded is finished before its file is moved.
        if (isRecording) stopRecording();

        // The row starts as needing upload, which the uploadAlarmTones call at the end acts on.
        alarmTone = new DBAlarmTone();
        alarmTone.setAlarmToneName(alarmToneNameText.getText().toString());
        alarmTone.setRequiresDelete(false);
        alarmTone.setRequiresUpload(true);
        alarmTone.setRequiresDownload(false);
        alarmTone.setUserId(SessionManager.getInstance().getUserId());

        alarmTonesRepository.create(alarmTone);

        String fileName = VeldevexApplication.getContext().getCachedDeviceId() + "_" + String.valueOf(alarmTone.getLocalId()) + ".mp4";
        alarmTone.setFileName(fileName);

        File file = new File(mFileName);
        file.renameTo(new File(VeldevexApplication.getContext().getFileRoot() + fileName));

        // Saves the file name that was set after create.
        alarmTonesRepository.update(alarmTone);

        AlarmToneManager.getInstance().uploadAlarmTones();

        finish();
    }
}
