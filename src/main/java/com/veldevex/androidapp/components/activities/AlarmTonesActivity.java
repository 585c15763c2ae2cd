/*
 * Lists alarm tones from AlarmToneManager and rebuilds that list each time the screen resumes,
 * using intent extras to choose picker or manage behaviour, header buttons and whether system
 * tones are included. onClick receives the row image buttons: play starts a MediaPlayer on the
 * tone's file, and delete removes the tone through the manager and reloads. At most one
 * MediaPlayer is held in mediaPlayer. It is released before the next tone plays, when playback
 * completes and when the screen pauses.
 */
package com.veldevex.androidapp.components.activities;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.components.adapters.AlarmToneListAdapter;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;

import de.akquinet.android.androlog.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Lists alarm tones. When started with INTENT_PARAM_LOAD_VELDEVEX set, it acts as a picker and
 * returns the chosen tone's id to the caller. Otherwise it is a manage screen where a long press
 * marks a row for deletion.
 */
public class AlarmTonesActivity extends VeldevexSlidingActivity implements
        View.OnClickListener {
    private static final int CONTEXT_MENU_EDIT = 0;

    private static final int CONTEXT_MENU_DELETE = 1;

    private Button createAlarmToneButton;

    private Button syncAlarmTonesButton;

    private ListView alarmTonesListView;

    private AlarmTonesRepository alarmTonesRepository;

    private List<DBAlarmTone> alarmTones;

    private AlarmToneListAdapter adapter;

    /**
     * Set from intent extras on every loadAlarmTones call, so these always reflect the intent the
     * activity currently holds.
     */
    private Boolean selectMode;

    private Boolean showSystemTones;

    private Boolean addMode;

    /**
     * Null whenever nothing is playing; playAlarmTone, the completion listener and
     * stopPlayingAlarmTone are the only places that change it.
     */
    private MediaPlayer mediaPlayer;

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_tones);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views are looked up and listeners bound on every resume, before loadAlarmTones, which
        // needs alarmTonesListView to be set.
        setupUI();
        setupViewBinding();
        setHeading(R.string.title_activity_alarm_tones);

        alarmTonesRepository = new AlarmTonesRepository(this);

        loadAlarmTones();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing on pause stops any tone that is still sounding once the screen leaves the
        // foreground.
        stopPlayingAlarmTone();
    }

    @Override
    public void onClick(View v) {
        // The tag carries different data per button: a DBAlarmTone for play, an Integer local id
        // for delete.
        if (v instanceof ImageButton) {
            if (v.getId() == R.id.play_alarm_tone_imagebutton) {
                DBAlarmTone dbAlarmTone = (DBAlarmTone) v.getTag();
                playAlarmTone(dbAlarmTone);
            }

            if (v.getId() == R.id.delete_alarm_tone_button) {
                AlarmToneManager.getInstance().deleteAlarmToneByLocalId((Integer) v.getTag());
                // Reloading builds a new adapter, so the list reflects the manager's data after
                // the deletion.
                loadAlarmTones();
            }
        }
    }

    private void setupUI() {
        createAlarmToneButton = (Button) this.findViewById(R.id.create_alarm_tone_button);
        syncAlarmTonesButton = (Button) this.findViewById(R.id.sync_alarm_tones_button);
        alarmTonesListView = (ListView) this.findViewById(R.id.alarm_tones_list_view);
    }

    private void setupViewBinding() {
        createAlarmToneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCreateAlarmToneClicked();
            }
        });

        syncAlarmTonesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSyncAlarmTonesClicked();
            }
        });

        // In manage mode, a tap only clears the delete mark when it lands on the row already
        // marked; taps on other rows do nothing. In select mode loadAlarmTones replaces this
        // listener.
        alarmTonesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer deleteId = adapter.getDeleteId();
                if (deleteId != null && deleteId.equals((int) id)) {
                    adapter.toggleDeleteId((int) id);
                }
            }

        });
        alarmTonesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Returning true consumes the long press, so the normal item click does not also
                // fire for it.
                adapter.toggleDeleteId((int) id);
                return true;
            }
        });

    }

    private void handleCreateAlarmToneClicked() {

        Intent intent = new Intent(this, NewAlarmToneActivity.class);
        startActivity(intent);
    }

    private void loadAlarmTones() {

        Intent intent = getIntent();
        selectMode = intent.getBooleanExtra("INTENT_PARAM_LOAD_VELDEVEX", false);
        showSystemTones = intent.getBooleanExtra("INTENT_PARAM_SHOW_SYSTEM_TONES", false);
        // Defaults when the extra is absent: select mode off, system tones hidden, create button
        // shown.
        addMode = intent.getBooleanExtra("INTENT_PARAM_ADD_VELDEVEX ", true);

        alarmTones = AlarmToneManager.getInstance().getAlarmTones(showSystemTones);

        // A new adapter is created on every load, unlike the alarms screen, which reuses its
        // adapter.
        adapter = new AlarmToneListAdapter(this, 0, alarmTones, true, false, selectMode);
        alarmTonesListView.setAdapter(adapter);

        // In picker mode the row tap returns the tone at once through selectAlarmTone instead of
        // toggling delete marks.
        if (selectMode) {
            configureHeaderLeftButtonBack();
            alarmTonesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            alarmTonesListView
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectAlarmTone(id);
                        }
                    });
        }
        else {
            configureHeaderLeftButtonMenu();
            alarmTonesListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            // A transparent selector stops rows from highlighting when tapped, since in this mode
            // a tap has no action of its own.
            alarmTonesListView.setSelector(R.color.transparent);
        }

        if (addMode) {
            configureHeaderRightButton(
                    R.drawable.st_bg_header_plus_button,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleCreateAlarmToneClicked();
                        }
                    });
        } else {
            configureHeaderRightButton(null);
        }
    }

    /**
     * The row id is narrowed to int before it is returned. For example, a row id of 42L is sent
     * back as the int extra 42 with RESULT_OK, and the activity then closes.
     */
    private void selectAlarmTone(long id) {

        Intent intent = new Intent();
        intent.putExtra("INTENT_PARAM_ALARM_TONE_ID", (int) id);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Deletion here sets the requiresDelete flag and saves the record instead of removing it, then
     * reloads the list.
     */
    private void deleteAlarmTone(DBAlarmTone dbAlarmTone) {

        dbAlarmTone.setRequiresDelete(true);

        alarmTonesRepository.update(dbAlarmTone);

        loadAlarmTones();
    }

    /**
     * Assumes the manager finds a tone for localId; a null result would throw at
     * setRequiresDelete.
     */
    private void deleteAlarmTone(Integer localId) {
        DBAlarmTone dbAlarmTone = AlarmToneManager.getInstance().getAlarmToneByLocalId(localId);
        dbAlarmTone.setRequiresDelete(true);
        alarmTonesRepository.update(dbAlarmTone);
        loadAlarmTones();
    }

    private void playAlarmTone(DBAlarmTone alarmTone) {

        // The root and file name are joined directly, so the root must already end with a path
        // separator.
        String filename = VeldevexApplication.getContext().getFileRoot() + alarmTone.getFileName();

        // Any tone already playing is released first, so two tones never overlap.
        stopPlayingAlarmTone();

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The listener clears the field as well as releasing the player, so a later
                // stopPlayingAlarmTone does not release it a second time.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        });

        try {
            FileInputStream fileInputStream = new FileInputStream(filename);
            try {
                // The player is given the stream's file descriptor instead of a path. The stream
                // is closed in finally once prepare and start have returned.
                mediaPlayer.setDataSource(fileInputStream.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e) {
            // On an I/O error only the message is logged; the unstarted player stays in
            // mediaPlayer until the next stop releases it.
            Log.e(TAG, e.getMessage());
        }
    }

    private void stopPlayingAlarmTone() {

        // The null check makes repeated calls harmless, for example onPause after playback has
        // already completed.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void handleSyncAlarmTonesClicked() {
        // Upload is left to the manager; the list is not reloaded here.
        AlarmToneManager.getInstance().uploadAlarmTones();
    }
}
