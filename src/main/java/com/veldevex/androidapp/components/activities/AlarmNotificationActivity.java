/*
 * Shows a firing alarm over the lock screen and plays its sounds. onCreate disables the keyguard,
 * takes a screen-waking wake lock and passes the launch intent to handleIntent, which loads the
 * alarm by id, builds the RingtoneInfo playlist and calls playAlarmTones. playAlarmTones plays one
 * entry per MediaPlayer; on completion it moves to the next entry for the user's own alarm, or
 * unlocks dismiss and replay for an alarm sent by a friend. A Handler runnable fires
 * handleSnoozeAlarmClicked after two minutes without input, and snoozing either schedules this
 * activity again five minutes later or only silences it. onDestroy releases the wake lock, stops
 * the sound and re-enables the keyguard.
 */
package com.veldevex.androidapp.components.activities;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.custom.DaysOfWeek;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.daos.DBAlarmToneQueue;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.business.orm.repositories.AlarmToneQueueRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmsRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.AvatarWidget;
import com.veldevex.androidapp.framework.activities.VeldevexActivity;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class AlarmNotificationActivity extends VeldevexActivity {
    private static final String TAG = "AlarmNotificationActivity";
    //receive params
    private Integer alarmId;
    /**
     * True when the activity was started by the snooze PendingIntent; it stops the play event
     * being reported again.
     */
    private Boolean isSnooze = false;
    /**
     * Carried from one snooze intent to the next; handleIntent compares it with 3 to decide
     * whether snoozing is still allowed.
     */
    private Integer snoozeCount = 0;
    private Boolean canStillSnooze = true;
    private Long timestamp;
    private Integer ringtoneId;

    /**
     * Full path of the alarm's own tone: the file root plus the tone's file name.
     */
    private String ringtonePath;

    private AlarmToneQueueRepository alarmToneQueueRepository;
    private DBAlarm alarm;
    private DBAlarmTone alarmTone;

    private Button dismissAlarmButton, snoozeAlarmButton;
    private ImageButton skipAlarmButton, replayAlarmButton;
    private TextView notificationMessageText;
    private AvatarWidget avatarWidget;

    private PowerManager.WakeLock mWakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;

    private MediaPlayer mediaPlayer;
    /**
     * Index of the next playlist entry; it goes back to 0 once it reaches the list size.
     */
    private Integer currentTone = 0;
    /**
     * Playlist for the current ring; an entry with a null path plays the bundled
     * R.raw.spacer_audio resource.
     */
    private List<RingtoneInfo> ringtonePaths;
    /**
     * The alarm's own tone, played first when playDefaultAlarm is set and used as the fallback
     * when a queued tone can't be read.
     */
    private RingtoneInfo defaultRingtoneInfo;
    /**
     * One-shot flag: the next playAlarmTones call plays defaultRingtoneInfo and clears it, so
     * later calls go back to the playlist.
     */
    private Boolean playDefaultAlarm = false;
    /**
     * When true, snoozing only silences the alarm and lets the screen sleep; it does not schedule
     * another ring.
     */
    private Boolean hideInsteadOfSnoose = false;

    private Handler handler = new Handler();
    /**
     * Auto-snooze: handleIntent posts this for two minutes after a ring starts, and each user
     * action removes it first.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handleSnoozeAlarmClicked();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        timestamp = System.currentTimeMillis();


        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        keyguardLock = keyguardManager.newKeyguardLock("keyguard");
        // Disables the keyguard so the alarm can be shown and operated without unlocking.
        // onDestroy enables it again.
        keyguardLock.disableKeyguard();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, this.getClass().getName());


        // Acquired with no timeout, so it stays held until onDestroy or the hide path of
        // handleSnoozeAlarmClicked releases it.
        this.mWakeLock.acquire();

        setContentView(R.layout.activity_alarm_notification);

        setupUI();
        setupViewBinding();

        // Runs after setupUI because handleIntent sets view visibility and enable state.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The isHeld check is needed because the hide path of snooze may already have released the
        // lock.
        if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
        }
        stopAlarmTone();
        // Pairs with disableKeyguard in onCreate.
        keyguardLock.reenableKeyguard();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent() wakeLock: " + String.valueOf(this.mWakeLock.isHeld()));
        // A new intent for this running instance, such as the snooze PendingIntent, may arrive
        // after the hide path released the lock, so the lock is taken again and the window flags
        // turn the screen back on before the alarm reloads.
        if (this.mWakeLock != null && !this.mWakeLock.isHeld()) this.mWakeLock.acquire();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // Cancels the pending auto-snooze so it can't fire after the user leaves.
        handler.removeCallbacks(runnable);
        super.onBackPressed();
    }

    private void setupUI() {
        dismissAlarmButton = (Button) findViewById(R.id.dismiss_alarm_button);
        snoozeAlarmButton = (Button) findViewById(R.id.snooze_alarm_button);
        skipAlarmButton = (ImageButton) findViewById(R.id.skip_alarm_button);
        replayAlarmButton = (ImageButton) findViewById(R.id.replay_alarm_button);
        notificationMessageText = (TextView) findViewById(R.id.notification_message_text);
        avatarWidget = (AvatarWidget) findViewById(R.id.avatar_widget);
    }

    private void setupViewBinding() {
        dismissAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDismissAlarmClicked();
            }
        });

        snoozeAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSnoozeAlarmClicked();
            }
        });

        skipAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip button is shown only while the default tone plays; calling
                // playAlarmTones stops that tone and, with the flag already cleared, moves to the
                // next playlist entry.
                playAlarmTones();
            }
        });

        replayAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown after a friend's alarm completes; its playlist holds only the default
                // entry, so this plays that entry again.
                playAlarmTones();
            }
        });
    }

    private void handleIntent(Intent intent) {
        Log.i(TAG, "handleIntent()");
        isSnooze = intent.getBooleanExtra("INTENT_PARAM_IS_SNOOZE", false);
        snoozeCount = intent.getIntExtra("INTENT_PARAM_SNOOZE_COUNT", 0);
        // For example, a count of 2 still allows a snooze, while 3 or more turns snoozing off.
        canStillSnooze = snoozeCount < 3;
        // A missing extra gives 0, which sends the method to the finish branch.
        alarmId = intent.getIntExtra("INTENT_PARAM_ALARM_ID", 0);
        Log.i(TAG, "handleIntent() isSnooze: " + isSnooze.toString());
        Log.i(TAG, "handleIntent() snoozeCount: " + snoozeCount.toString());
        Log.i(TAG, "handleIntent() canStillSnooze: " + canStillSnooze.toString());
        Log.i(TAG, "handleIntent() alarmId: " + alarmId.toString());


        if (alarmId > 0) {
            AlarmsRepository alarmsRepository = new AlarmsRepository(this);
            AlarmTonesRepository alarmTonesRepository = new AlarmTonesRepository(this);
            alarmToneQueueRepository = new AlarmToneQueueRepository(this);

            alarm = alarmsRepository.getById(alarmId);
            alarmTone = alarmTonesRepository.getById(alarm.getRingtoneId());
            ringtoneId = alarm.getRingtoneId();
            // Taken from the alarm's own tone before the loop below reuses alarmTone for queued
            // tones.
            ringtonePath = VeldevexApplication.getContext().getFileRoot() + alarmTone.getFileName();

            ringtonePaths = new ArrayList<RingtoneInfo>();

            replayAlarmButton.setVisibility(View.INVISIBLE);
            skipAlarmButton.setVisibility(View.INVISIBLE);

            if (alarm.isMyAlarm()) {
                // Each queued tone adds two entries, the tone and a spacer, and isPlayMyAlarm
                // decides their order. With tones A and B and the flag off the list is [A, spacer,
                // B, spacer]; with it on it is [spacer, A, spacer, B], and the default tone plays
                // before all of them.
                List<DBAlarmToneQueue> currentQueue = alarmToneQueueRepository.getAllForAlarm(alarm.getLocalId());


                for (DBAlarmToneQueue item : currentQueue) {
                    alarmTone = alarmTonesRepository.getById(item.alarmToneId);

                    Integer senderId = alarmTone.getSenderId();
                    if (senderId != null) {
                        DBFriend dbFriend = FriendManager.getInstance().getFriend(senderId);
                        // An empty name is shown when the friend isn't found.
                        String friendName = dbFriend != null ? dbFriend.getFullname() : "";
                        if (alarm.isPlayMyAlarm()) {
                            ringtonePaths.add(new RingtoneInfo(null, senderId, friendName));
                            ringtonePaths.add(new RingtoneInfo(VeldevexApplication.getContext().getFileRoot() + alarmTone.getFileName(), senderId, friendName));
                        } else {
                            ringtonePaths.add(new RingtoneInfo(VeldevexApplication.getContext().getFileRoot() + alarmTone.getFileName(), senderId, friendName));
                            ringtonePaths.add(new RingtoneInfo(null, senderId, friendName));
                        }
                    } else {
                        if (alarm.isPlayMyAlarm()) {
                            ringtonePaths.add(new RingtoneInfo(null, senderId, ""));
                            ringtonePaths.add(new RingtoneInfo(VeldevexApplication.getContext().getFileRoot() + alarmTone.getFileName(), senderId, ""));
                        } else {
                            ringtonePaths.add(new RingtoneInfo(VeldevexApplication.getContext().getFileRoot() + alarmTone.getFileName(), senderId, ""));
                            ringtonePaths.add(new RingtoneInfo(null, senderId, ""));
                        }
                    }
                }
                // Entry for the alarm's own tone, shown with the signed-in user's id and name.
                defaultRingtoneInfo = new RingtoneInfo(ringtonePath, SessionManager.getInstance().getUserId(), SessionManager.getInstance().getFullname());
                // With an empty queue this stays false, and the default tone becomes the only
                // playlist entry further down.
                playDefaultAlarm = alarm.isPlayMyAlarm() && ringtonePaths.size() > 0;

                // Snooze works only when the alarm allows it and fewer than three snoozes have
                // happened.
                snoozeAlarmButton.setEnabled(alarm.isSnooze() && canStillSnooze);
                hideInsteadOfSnoose = !canStillSnooze;


                // 2 * 60 * 1000 = 120000 ms until the auto-snooze runs.
                handler.postDelayed(runnable, 2 * 60 * 1000);
                // Reported only on the first ring that has queued tones, not on rings that come
                // back from a snooze.
                if (currentQueue.size() > 0 && !isSnooze)
                    AlarmEventManager.getInstance().reportEventPlayed(alarm.getId());

                // A one-time alarm is switched off after it fires: days cleared, inactive and
                // uploaded.
                if (alarm.isMyAlarm() && !alarm.isRepeatWeekly()) {
                    alarm.setDays(new HashSet<DaysOfWeek>());
                    alarm.setActive(false);
                    alarm.setRequiresUpload(true);
                    alarmsRepository.update(alarm);
                    AlarmEventManager.getInstance().updateAlarms();
                }

            } else {
                // Alarm sent by a friend: the avatar and name shown are the sender's.
                DBFriend dbFriend = FriendManager.getInstance().getFriend(alarm.getSenderUserId());
                String friendName = dbFriend != null ? dbFriend.getFullname() : "";

                defaultRingtoneInfo = new RingtoneInfo(ringtonePath, alarm.getSenderUserId(), friendName);
                snoozeAlarmButton.setEnabled(false);
                // Both buttons stay disabled until the tone finishes; the completion listener then
                // enables dismiss.
                dismissAlarmButton.setEnabled(false);

                avatarWidget.setVisibility(View.VISIBLE);
                notificationMessageText.setVisibility(View.VISIBLE);
                // Set so that the auto-snooze only silences this alarm and never schedules it
                // again.
                hideInsteadOfSnoose = true;
                AlarmEventManager.getInstance().reportEventPlayed(alarm.getId());

                // Marks the alarm as played with the current time and clears the play-immediately
                // flag, then saves it.
                alarm.setPlayedDateTime((new Date()).getTime());
                alarm.setPlayed(true);
                alarm.setPlayImmediately(false);
                alarmsRepository.update(alarm);

                handler.postDelayed(runnable, 2 * 60 * 1000);
            }
            // Makes sure the list is never empty before playAlarmTones reads from it by index.
            if (ringtonePaths.size() == 0)
                ringtonePaths.add(defaultRingtoneInfo);
            playAlarmTones();
        } else {
            finish();
            Log.i(TAG, "handleIntent() - noAlarm finish()");
        }
        // Runs in both branches, including the finish path when no alarm id was given.
        AlarmEventManager.getInstance().programNextAlarm();
        Log.i(TAG, "handleIntent() completed wakeLock: " + String.valueOf(this.mWakeLock.isHeld()));
    }

    private void handleDismissAlarmClicked() {
        Log.i(TAG, "dismiss()");
        // Removes this alarm's queued tones so they are not played again on a later ring, and
        // cancels the auto-snooze.
        alarmToneQueueRepository.deleteAllForAlarm(alarm.getLocalId());
        handler.removeCallbacks(runnable);
        finish();
    }

    private void handleSnoozeAlarmClicked() {
        // Stops the auto-snooze firing a second time after a manual snooze.
        handler.removeCallbacks(runnable);

        stopAlarmTone();
        if (hideInsteadOfSnoose) {
            Log.i(TAG, "snooze() - hiding");
            if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
                Log.i(TAG, "snooze() - release wakeLock");
                this.mWakeLock.release();
            }
            // Lets the screen go to sleep while the activity stays open.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Log.i(TAG, "Snoozing");
            Intent aIntent = new Intent(this, AlarmNotificationActivity.class);

            aIntent.putExtra("INTENT_PARAM_ALARM_ID", alarmId);

            aIntent.putExtra("INTENT_PARAM_IS_SNOOZE", true);
            // Pre-increment sends the new count; for example 0 becomes 1, and after the third
            // snooze the next ring has a count of 3 and can no longer snooze.
            aIntent.putExtra("INTENT_PARAM_SNOOZE_COUNT",
                    ++snoozeCount);
            // Request code 1 with FLAG_UPDATE_CURRENT makes one PendingIntent that is reused, and
            // its extras are replaced on each snooze.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 1, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            // 1000 * 60 * 5 = 300000 ms on the elapsed-realtime clock, so changes to the wall
            // clock do not move the snooze, and the WAKEUP type wakes the device.
            long timeStamp = SystemClock.elapsedRealtime() + 1000 * 60 * 5;
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeStamp,
                    pendingIntent);
            Log.i(TAG, "Snoozing #" + snoozeCount.toString());

            Log.i(TAG, "Call stopRingtone() from handleSnoozeAlarmClicked()");
            finish();
        }
    }

    private void playAlarmTones() {
        // Releases any player that is still running, so only one tone plays at a time.
        stopAlarmTone();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The user's own alarm keeps looping through the playlist; a friend's alarm plays
                // once and then waits for dismiss or replay.
                if (alarm.isMyAlarm()) {
                    playAlarmTones();
                } else {
                    dismissAlarmButton.setEnabled(true);
                    replayAlarmButton.setVisibility(View.VISIBLE);
                    skipAlarmButton.setVisibility(View.INVISIBLE);
                    stopAlarmTone();
                }
            }
        });

        RingtoneInfo ringtoneInfo;
        if (playDefaultAlarm) {
            playDefaultAlarm = false;
            ringtoneInfo = defaultRingtoneInfo;
            skipAlarmButton.setVisibility(View.VISIBLE);
            replayAlarmButton.setVisibility(View.INVISIBLE);
        } else {

            skipAlarmButton.setVisibility(View.INVISIBLE);

            // Wraps around: with 4 entries, once index 3 has played currentTone is 4 and goes back
            // to 0.
            if (currentTone == ringtonePaths.size()) currentTone = 0;
            ringtoneInfo = ringtonePaths.get(currentTone++);

        }

        String ringtonePath = ringtoneInfo.ringtonePath;

        try {
            if (ringtonePath != null) {
                FileInputStream fileInputStream = new FileInputStream(ringtonePath);
                mediaPlayer.setDataSource(fileInputStream.getFD());
                // MediaPlayer lets the caller close the descriptor once setDataSource returns.
                fileInputStream.close();
            } else {
                AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.spacer_audio);
                mediaPlayer.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getLength());
                afd.close();
            }
            // Set before prepare so the tone plays on the alarm volume stream.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(false);
            mediaPlayer.prepare();
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.start();

            // The avatar and name change only after playback starts without an exception.
            avatarWidget.setUserId(ringtoneInfo.userId);
            notificationMessageText.setText(ringtoneInfo.friendName);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            // A queued tone that can't be read gives way to the alarm's own tone.
            if (ringtoneInfo != defaultRingtoneInfo) {
                playDefaultAlarm = true;
                playAlarmTones();
            }
        }
    }

    /**
     * Sets mediaPlayer to null so that repeated calls, from snooze and then onDestroy, do nothing.
     */
    private void stopAlarmTone() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * One playlist entry: a null path plays the spacer resource, userId picks the avatar and
     * friendName is the text shown.
     */
    private class RingtoneInfo {
        public String ringtonePath;
        public Integer userId;
        public String friendName;

        public RingtoneInfo(String ringtonePath, Integer userId) {
            this(ringtonePath, userId, null);
        }

        public RingtoneInfo(String ringtonePath, Integer userId, String friendName) {
            this.ringtonePath = ringtonePath;
            this.userId = userId;
            this.friendName = friendName;
            Log.i(TAG, "New RingtoneInfo: " + userId + " " + friendName);
        }
    }
}
