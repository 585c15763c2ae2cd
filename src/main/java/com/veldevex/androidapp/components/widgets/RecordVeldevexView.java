/*
 * A press-and-hold audio recorder widget for alarm tones. Holding the record button captures
 * microphone audio into a temp file for up to ten seconds, and a sampling loop collects amplitudes
 * that the inner WaveformView draws as the take grows. Releasing stops the take and plays it back.
 * Before each new take, the previous file, amplitudes and duration are copied to a backup so that
 * undo can put them back. Loading an existing tone switches the widget into a details mode
 * (ignoreRecording), where play uses that tone's file. saveAlarmTone creates a database record,
 * renames the temp file after the record's id, updates the record and posts a saved event.
 */
package com.veldevex.androidapp.components.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.events.AlarmToneReadyEvent;
import com.veldevex.androidapp.business.events.AlarmToneSavedEvent;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.basic.DateTimeUtils;
import com.veldevex.androidapp.util.basic.FileUtils;
import com.veldevex.androidapp.util.constants.Constants;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordVeldevexView extends RelativeLayout {

    private final static String TAG = "RecordVeldevexView";

    /**
     * The temp file always holds the current take; the backup file holds the take that was current
     * when the latest recording started, for undo.
     */
    private final static String TEMP_FILENAME = "temprecording.mp4";
    private final static String TEMP_BACKUPFILENAME = "backuprecording.mp4";
    /**
     * Besides the auto-stop in the sampling loop, onDraw hard-codes the same ten-second scale
     * (10000 ms and 10f), so both must change together.
     */
    private final static int MAX_RECORDING_LENGTH_IN_SECS = 10;
    /**
     * Sampling period. At 40 ms, a full ten-second take yields about 250 amplitude samples.
     */
    private final static long REFRESH_IN_MILLIS = 40L;
    /**
     * startPlaying counts down from this value. With 1, the first completion ends playback; a
     * larger value restarts the same player for extra plays.
     */
    private final static int REPLAYS = 1;

    /**
     * The names are appended directly to the file root, so the root is expected to end with a path
     * separator.
     */
    private String mFileName = VeldevexApplication.getContext().getFileRoot() + TEMP_FILENAME;
    private String mBackupFileName = VeldevexApplication.getContext().getFileRoot() + TEMP_BACKUPFILENAME;
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * Seconds in the current take. It is null until a take has run or setDuration is called, and
     * undo in details mode reads a non-null value as proof that an earlier take exists.
     */
    private Float duration;
    private Float backupDuration;
    /**
     * Each entry pairs milliseconds since recordingStart with the recorder's peak amplitude. A new
     * list is made for each take, so backupAmplitudes can safely keep a reference to the old list.
     */
    private List<AmplitudeInfo> amplitudes;
    private List<AmplitudeInfo> backupAmplitudes;
    private Long recordingStart;

    private boolean isRecording = false;
    private boolean isPlaying = false;
    /**
     * hasRecording means a take stopped successfully; ignoreRecording means a loaded tone is shown
     * in place of the recorder.
     */
    private boolean hasRecording = false;
    private boolean ignoreRecording = false;
    private DBAlarmTone loadedAlarmTone = null;
    /**
     * Plays left before startPlaying's completion listener stops playback.
     */
    private int replayCountdown;

    private LayoutInflater layoutInflater;
    private ImageButton recordButton;
    private ImageButton playButton;
    private Button undoButton;
    private Button doneButton;
    private TextView durationText;
    private TextView veldevexNameText;
    private TextView hintRecordText;
    private TextView veldevexDurationText;
    private TextView mediaStateText;

    private FrameLayout waveformLayout;
    private LinearLayout playbackLayout;

    private WaveformView waveformView;
    private DBAlarmTone alarmTone;
    private AlarmTonesRepository alarmTonesRepository;

    /**
     * Created on the constructing thread; the sampling loop is posted to and runs on that thread.
     */
    private Handler handler = new Handler();

    public RecordVeldevexView(Context context) {
        this(context, null);
    }

    public RecordVeldevexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The loop reposts itself only while isRecording is set and a recorder exists, so
     * stopRecording ends it by clearing the flag and removing callbacks. Example: 10,000 ms after
     * the start, duration is 10.0, which reaches the limit, so the loop stops the take instead of
     * reposting.
     */
    private Runnable samplingLoop = new Runnable() {
        @Override
        public void run() {
            Long millis = System.currentTimeMillis();

            if (isRecording && mediaRecorder != null) {
                Long offset = millis - recordingStart;
                // getMaxAmplitude reports the peak since its previous call, so each sample covers
                // roughly one 40 ms interval.
                amplitudes.add(new AmplitudeInfo(offset, mediaRecorder.getMaxAmplitude()));
                if (waveformView != null) {
                    waveformView.invalidate();
                }

                // Example: 2,520 ms elapsed gives 2.52 seconds.
                duration = (millis - recordingStart) / 1000f;
                updateTimeDisplay(duration);

                // Auto-stop goes through the same stopRecording path as a release, so a successful
                // take is played back here too.
                if (duration >= MAX_RECORDING_LENGTH_IN_SECS) {
                    stopRecording();
                } else {
                    handler.postDelayed(this, REFRESH_IN_MILLIS);
                }
            }
        }
    };

    public RecordVeldevexView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Remove the old backup file if one exists
        try {
            // File.delete reports a missing file by returning false. Dropping any old file means
            // undo in this instance only restores backups made by its own startRecording.
            new File(mBackupFileName).delete();
        } catch (Exception e) {
        }

        layoutInflater = LayoutInflater.from(context);

        View view = layoutInflater.inflate(R.layout.widget_veldevex_recorder, this);

        durationText = (TextView) view.findViewById(R.id.duration_text);
        veldevexNameText = (TextView) view.findViewById(R.id.veldevex_name_text);
        hintRecordText = (TextView) view.findViewById(R.id.hint_record_text);
        veldevexDurationText = (TextView) view.findViewById(R.id.veldevex_duration_text);
        mediaStateText = (TextView) view.findViewById(R.id.media_state_text);
        recordButton = (ImageButton) view.findViewById(R.id.record_alarm_tone_button);
        playButton = (ImageButton) view.findViewById(R.id.play_veldevex_imagebutton);
        doneButton = (Button) view.findViewById(R.id.done_recording_button);
        undoButton = (Button) view.findViewById(R.id.undo_recording_button);
        // These two are found on this view rather than on the inflated view. Because inflate was
        // given this as the root, it returned this, so the result is the same.
        waveformLayout = (FrameLayout) findViewById(R.id.waveform_layout);
        playbackLayout = (LinearLayout) findViewById(R.id.playback_layout);

        // Inserted at index 0 so it is drawn beneath the layout's other children.
        waveformView = new WaveformView(context);
        waveformLayout.addView(waveformView, 0);

        if (alarmTonesRepository == null) {
            alarmTonesRepository = new AlarmTonesRepository(context);
        }

        updateTimeDisplay(0f);

        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done is accepted once a take exists or a loaded tone is shown. This listener
                // only posts the event; it does not save anything.
                if (!hasRecording && !ignoreRecording) {
                    Toast.makeText(context, "Please record a Veldevex first", Toast.LENGTH_LONG).show();
                } else {
                    EventBus.getDefault().post(new AlarmToneReadyEvent());
                }
            }
        });
        undoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // In details mode, undo drops the loaded tone and returns to the recorder, showing
                // the playback row again if an earlier take exists. Otherwise, after a successful
                // take, it restores the backup made when that take started; a null backupDuration
                // means there was nothing to return to.
                if (ignoreRecording) {
                    // The flow here is simple - we can assume we have a previous veldevex
                    setLoadedAlarmTone(null);
                    hasRecording = (duration != null);
                    if (hasRecording) {
                        playbackLayout.setVisibility(VISIBLE);
                        playButton.setVisibility(VISIBLE);
                        veldevexDurationText.setVisibility(GONE);
                        veldevexNameText.setVisibility(GONE);
                    }
                } else if (hasRecording && backupDuration != null) {
                    restoreBackup();
                }
                if (waveformView != null) {
                    waveformView.invalidate();
                }
            }
        });
        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Masking removes the pointer-index bits. Secondary-pointer actions keep their own
                // codes and fall through the switch unhandled.
                int actionCode = action & MotionEvent.ACTION_MASK;
                Log.i(TAG, "TouchEvent:: " + String.valueOf(event.getAction()));
                switch (actionCode) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i(TAG, "TouchListener - Down Pre");
                        startRecording();
                        Log.i(TAG, "TouchListener - Down Post");
                        break;
                    case MotionEvent.ACTION_UP:
                    // A cancel, such as a parent taking over the gesture, ends the take like a
                    // release does.
                    case MotionEvent.ACTION_CANCEL:
                        Log.i(TAG, "TouchListener - Up Pre isRecording: " + String.valueOf(isRecording));
                        // The guard covers a start that failed during prepare or start, and a take
                        // already ended by the ten-second auto-stop.
                        if (isRecording) {
                            stopRecording();
                            Log.i(TAG, "TouchListener - Up stopRecording()");
                        }
                        Log.i(TAG, "TouchListener - Up Post");
                        break;
                }

                // Returning false lets the button's own touch handling run as well.
                return false;
            }
        });
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releasing any current player first makes a second press restart playback rather
                // than overlap it.
                stopPlaying();
                if (ignoreRecording) {
                    playExistingVeldevex();
                } else {
                    startPlaying();
                }
            }
        });
        mediaStateText.setText("STOPPED");
    }

    /**
     * Plays the loaded tone's file once. On completion the listener resets the state text and flag
     * and releases the player.
     */
    private void playExistingVeldevex() {
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mediaPlayer != null) {
                    mediaStateText.setText("STOPPED");
                    isPlaying = false;
                    mediaPlayer.release();
                }
            }
        });
        // loadedAlarmTone is non-null here, because this is reached only while ignoreRecording is
        // set, and setLoadedAlarmTone sets that flag only for a non-null tone.
        String filename = VeldevexApplication.getContext().getFileRoot() + loadedAlarmTone.getFileName();

        try {
            FileInputStream fis = new FileInputStream(filename);
            mediaPlayer.setDataSource(fis.getFD());
            // The stream is closed right after setDataSource returns, since MediaPlayer keeps its
            // own hold on the descriptor.
            fis.close();
            mediaPlayer.prepare();
            mediaPlayer.start();

            isPlaying = true;
            mediaStateText.setText("PLAYING");
        } catch (IOException e) {
            // On failure the new player stays in mediaPlayer and is released by the next
            // stopPlaying.
            Log.e("prepare() failed");
            isPlaying = false;
        }
    }

    /**
     * Plays the temp-file take REPLAYS times on one player. Example with REPLAYS = 1: the first
     * completion drops the count to 0, so the playback row is shown and playback stops. With 2,
     * the first completion restarts the player instead.
     */
    private void startPlaying() {
        replayCountdown = REPLAYS;
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                replayCountdown--;
                if (replayCountdown == 0) {
                    playbackLayout.setVisibility(VISIBLE);
                    playButton.setVisibility(VISIBLE);
                    veldevexDurationText.setVisibility(GONE);
                    veldevexNameText.setVisibility(GONE);
                    // stopPlaying releases and nulls the player from inside its own completion
                    // callback and sets the text to READY.
                    stopPlaying();
                } else if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        });

        try {
            FileInputStream fis = new FileInputStream(mFileName);
            mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            mediaPlayer.prepare();
            mediaPlayer.start();

            isPlaying = true;
            mediaStateText.setText("PLAYING");
        } catch (IOException e) {
            Log.e("prepare() failed");
            isPlaying = false;
        }
    }

    /**
     * Public so the host can stop playback, for example before saving. With no player, only the
     * flag and the text are reset.
     */
    public void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        mediaStateText.setText("READY");
    }

    private void startRecording() {
        stopPlaying();

        // Backup the current recording in case the user wants to "undo"
        try {
            // The copy runs before the new recorder overwrites the temp file. If it throws, the
            // backup file and both backup fields keep their earlier values, because the fields are
            // assigned only after the copy succeeds.
            FileUtils.copyFile(mFileName, mBackupFileName);
            // Only references are taken. amplitudes gets a new list once the recorder starts, so
            // the backed-up list is not mutated.
            backupAmplitudes = amplitudes;
            backupDuration = duration;
        } catch (IOException e) {
        }

        // And then start the new recording
        Log.i(TAG, String.valueOf(System.currentTimeMillis()) + " pre");
        // A fresh recorder for each take, configured in the order MediaRecorder requires: source,
        // then output format, then encoder and parameters, then output file, then prepare.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            Log.i(TAG, String.valueOf(System.currentTimeMillis()) + " AAC");
        } else {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            Log.i(TAG, String.valueOf(System.currentTimeMillis()) + " AAC");
        }
        mediaRecorder.setAudioChannels(1);
        // 128 × 1024 = 131,072 bits per second, mono at 44.1 kHz.
        mediaRecorder.setAudioEncodingBitRate(128 * 1024);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setOutputFile(mFileName);

        Log.i(TAG, String.valueOf(System.currentTimeMillis()) + " post setup");
        try {
            mediaRecorder.prepare();
            Log.i(TAG, String.valueOf(System.currentTimeMillis()) + " prepare() completed");
            mediaRecorder.start();
            Log.i(TAG, String.valueOf(System.currentTimeMillis()) + " start() completed");
            // State is set only after start succeeds, so the touch-up handler and the sampling
            // loop see isRecording only for a live take.
            isRecording = true;
            mediaStateText.setText("RECORDING");
            amplitudes = new ArrayList<>();
            // Taken after start returns, so sample offsets and duration count from the moment the
            // recorder was running.
            recordingStart = System.currentTimeMillis();
            // Leaves details mode, so play and undo act on this new take.
            setLoadedAlarmTone(null);
            playbackLayout.setVisibility(GONE);
            hintRecordText.setVisibility(GONE);
            handler.postDelayed(samplingLoop, REFRESH_IN_MILLIS);
        } catch (Exception e) {
            Log.e("prepare() failed");
            isRecording = false;
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void stopRecording() {
        Log.i(TAG, "stopRecording()");
        Log.i(TAG, "mediaRecorder isNull: " + String.valueOf(mediaRecorder == null));

        // Stays true when no recorder exists, so playback can still start below in that case.
        boolean success = true;

        if (mediaRecorder != null) {
            try {
                // stop() throws a RuntimeException when no valid audio was captured, e.g. a very
                // short press. In that case hasRecording keeps its old value, the previous take
                // is put back from the backup and playback is skipped.
                mediaRecorder.stop();
                hasRecording = true;
                Log.i(TAG, "Stop Recording Successful");
            } catch (RuntimeException stopException) {
                success = false;
                Log.e(TAG, "Stop Recording Exception", stopException);
                if (hasRecording) {
                    // The failed take has overwritten the temp file
                    restoreBackup();
                }
            }
            // release the recorder object
            mediaRecorder.release();
            mediaRecorder = null;
        }
        isRecording = false;
        // Cancels any pending sampling callback. The loop also checks isRecording, so no further
        // samples are added.
        handler.removeCallbacks(samplingLoop);
        mediaStateText.setText("READY");

        // Only a successful take is played back, and only when nothing is already playing.
        if (success && !isPlaying) {
            startPlaying();
        }
    }

    /**
     * Puts the take backed up by startRecording back into the temp file, with its waveform and
     * duration.
     */
    private void restoreBackup() {
        try {
            // Restore the old file to the background temp file
            FileUtils.copyFile(mBackupFileName, mFileName);

            // After this, amplitudes and backupAmplitudes share one list. The next startRecording
            // replaces amplitudes with a new list, so the shared list is not appended to.
            amplitudes = backupAmplitudes;
            duration = backupDuration;
            updateTimeDisplay(duration);
        } catch (IOException e) {
        }
    }

    private void updateTimeDisplay(Float duration) {
        // The seconds are formatted by DateTimeUtils; this method only forwards the value, null
        // included.
        durationText.setText(DateTimeUtils.convertSecondsToRecordingDuration(duration));
    }

    /**
     * The record is created first so that it has a local id. The file name is then built as device
     * id, "_", local id, ".mp4" (for example, id 7 gives a name ending "_7.mp4"). The temp file is
     * moved to that name and the record is updated with it. After the move, no temp file remains
     * until the next take is recorded.
     */
    public Integer saveAlarmTone(String alarmToneName) {
        stopPlaying();

        alarmTone = new DBAlarmTone();
        alarmTone.setAlarmToneName(alarmToneName);
        alarmTone.setRequiresDelete(false);
        alarmTone.setRequiresUpload(true);
        alarmTone.setUserId(SessionManager.getInstance().getUserId());
        // Stores the duration of the current take, which can be null if none was recorded.
        alarmTone.setDuration(duration);
        alarmTonesRepository.create(alarmTone);

        // Now work out the filename and move the file
        String fileName = VeldevexApplication.getContext().getCachedDeviceId() + "_" + String.valueOf(alarmTone.getLocalId()) + ".mp4";
        alarmTone.setFileName(fileName);
        File tempFile = new File(mFileName);
        tempFile.renameTo(new File(VeldevexApplication.getContext().getFileRoot() + fileName));

        // And update the record again
        alarmTonesRepository.update(alarmTone);
        AlarmToneSavedEvent event = new AlarmToneSavedEvent(alarmTone.getLocalId());
        EventBus.getDefault().post(event);

        // The returned id is the same one carried by the posted AlarmToneSavedEvent.
        return alarmTone.getLocalId();
    }

    public boolean hasRecording() {
        return hasRecording;
    }

    public Float getDuration() {
        return duration;
    }

    public void setDuration(Float duration) {
        this.duration = duration;
        updateTimeDisplay(duration);
    }

    public DBAlarmTone getLoadedAlarmTone() {
        return loadedAlarmTone;
    }

    public void setLoadedAlarmTone(DBAlarmTone loadedAlarmTone) {
        this.loadedAlarmTone = loadedAlarmTone;
        // Depending on the contents of this field, we want to either show the recording widget,
        // or display the details of the loaded veldevex.
        // In the latter case, we set the hasRecording field to false
        if (loadedAlarmTone == null) {
            // Leaving details mode does not restore hasRecording; undo recomputes it from
            // duration.
            this.ignoreRecording = false;
            waveformView.setVisibility(VISIBLE);
            playbackLayout.setVisibility(GONE);
        } else {
            this.ignoreRecording = true;
            // Cleared so that Done depends on ignoreRecording, while play goes to
            // playExistingVeldevex.
            this.hasRecording = false;
            hintRecordText.setVisibility(GONE);
            waveformView.setVisibility(GONE);
            playbackLayout.setVisibility(VISIBLE);
            veldevexDurationText.setVisibility(VISIBLE);
            veldevexNameText.setVisibility(VISIBLE);
            playButton.setVisibility(VISIBLE);
            veldevexDurationText.setText(DateTimeUtils.convertSecondsToListDuration(loadedAlarmTone.getDuration()));
            veldevexNameText.setText(loadedAlarmTone.getAlarmToneName());
        }
    }

    /**
     * Draws one vertical line per pixel column over the part recorded so far. The full width maps
     * to ten seconds, and each column's amplitude is interpolated between the neighbouring
     * samples.
     */
    class WaveformView extends View {

        Paint vertexPaint;
        /**
         * Full scale for the line height. Example: with h = 200, an amplitude of 16,384 gives
         * yDelta = 50, so the line runs from 49 to 151.
         */
        int maxAmplitude = 65536;

        public WaveformView(Context context) {
            super(context);
            vertexPaint = new Paint();
            vertexPaint.setAntiAlias(true);
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int w = canvas.getWidth();
            int h = canvas.getHeight();

            float maxYVolumeLog = h / (float) Math.log((float) maxAmplitude);
            float maxYVolume = h / (float) maxAmplitude;

            int yOffset = h / 2;

            // At least two samples are needed, because the loop reads samples in pre and post
            // pairs.
            if (amplitudes != null && amplitudes.size() > 1
                    && duration != null && duration > 0) {

                // Example: w = 500 gives 20 ms per pixel.
                float millisPerPixel = 10000f / w;

                // We only want to draw the area that corresponds to what has been recorded so far
                // Therefore we work out where to stop
                int endWidth = (int) (w * duration / 10f);
                if (endWidth > w) {
                    endWidth = w;
                }

                // Starting at index -1, with preInfo as a silent sample at offset 0, makes the
                // first stretch ramp up from silence to the first real sample.
                int index = -1;
                AmplitudeInfo preInfo = new AmplitudeInfo(0L, 0);
                AmplitudeInfo postInfo = amplitudes.get(0);
                for (int i = 0; i < endWidth; i++) {

                    // Here we have the time offset corresponding to the current pixel
                    long currentOffset = (long) (i * millisPerPixel);

                    // Advances at most one sample per column. At 20 ms per pixel and about 40 ms
                    // between samples, each sample spans about two columns.
                    if (postInfo.offset < currentOffset) {
                        index++;
                        preInfo = amplitudes.get(index);
                        postInfo = amplitudes.get(index + 1);
                    }

                    // Here we calculate the amount we are 'between' the pre and post infos
                    float percentBetween = (float) (currentOffset - preInfo.offset) / (float) (postInfo.offset - preInfo.offset);

                    int amplitude = (int) ((1f - percentBetween) * (float) preInfo.amplitude + percentBetween * (float) postInfo.amplitude);
                    // A near-silent column still gets a line at least 2 px tall, from the ±1 in
                    // drawLine.
                    if (amplitude < 1) {
                        amplitude = 1;
                    }

                    Math.log(amplitude);

                    // Colour bands are spread over the full width rather than endWidth, so a
                    // column keeps its colour as the take grows. Example: with 5 colours and w =
                    // 500, columns 0–99 use colour 0.
                    int colourIndex = (int) ((float) (Constants.WAVEFORM_COLOURS.length * i) / (float) w);
                    if (colourIndex >= Constants.WAVEFORM_COLOURS.length) {
                        colourIndex = Constants.WAVEFORM_COLOURS.length - 1;
                    }
                    vertexPaint.setColor(Constants.WAVEFORM_COLOURS[colourIndex]);

                    int yDelta = (int) (amplitude * maxYVolume);
                    canvas.drawLine(i, yOffset - yDelta - 1, i, yOffset + yDelta + 1, vertexPaint);
                }
            }
        }
    }

    /**
     * One amplitude sample: milliseconds since the take started, and the recorder's raw peak
     * value.
     */
    private class AmplitudeInfo {
        public Long offset;
        public Integer amplitude;

        private AmplitudeInfo(Long offset, Integer amplitude) {
            this.offset = offset;
            this.amplitude = amplitude;
        }
    }
}
