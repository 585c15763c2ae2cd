/*
 * Exercises tone recording and the tones list through their real activities under Robolectric. The
 * host's microphone and speaker are faked: a test writes a take's bytes to the MediaRecorder
 * shadow's output path while recording is under way, and HostAudio from AlarmsTest logs which file
 * contents each MediaPlayer was given. The hold helper wraps one press-and-release of the record
 * button. pendingTone, rowNames and serverTone set up state and read it back on the device and on
 * the test server. Uploads, syncs and deletions run in the background, so each of them is followed
 * by a waitFor before anything is asserted.
 */
package com.veldevex.androidapp.jobs;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veldevex.androidapp.AppTestBase;
import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmDto;
import com.veldevex.androidapp.business.dtos.AlarmType;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.components.activities.AlarmActivity;
import com.veldevex.androidapp.components.activities.AlarmToneActivity;
import com.veldevex.androidapp.components.activities.AlarmTonesActivity;
import com.veldevex.androidapp.components.activities.NewAlarmToneActivity;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.AlarmSettingsRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static com.veldevex.androidapp.jobs.AlarmsTest.HostAudio;
import static com.veldevex.androidapp.jobs.AlarmsTest.clip;
import static com.veldevex.androidapp.jobs.AlarmsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 16 and 17: recording a tone (NewAlarmToneActivity with RecordVeldevexView, and the older
 * AlarmToneActivity), and the tones list (AlarmTonesActivity): play, delete, sync, pick.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTonesTest extends AppTestBase {

    @Test
    public void holdToRecordPlaysBackUndoesAndUploadsTheNamedTone() throws Exception {
        // The account is created on the test server and becomes the session before the screen
        // opens, because the screen's upload runs under that session.
        LoginSuccessDto me = createUser("Rhea");
        useSession(me);
        NewAlarmToneActivity screen = Robolectric.buildActivity(NewAlarmToneActivity.class).setup().get();
        // Pressing done before any take exists must be refused with a toast and must not open the
        // name dialog.
        screen.findViewById(R.id.done_recording_button).performClick();
        assertEquals("Please record a Veldevex first", ShadowToast.getTextOfLatestToast());

        // Two distinct byte arrays, so HostAudio gives them different keys and the played log can
        // tell the takes apart.
        byte[] first = clip("first take"), second = clip("second take");
        // Registers both takes with the media player shadow and starts logging. It has to exist
        // before the first hold, because playback begins as soon as the button is released.
        HostAudio audio = new HostAudio(first, second);
        TextView duration = screen.findViewById(R.id.duration_text);
        hold(screen, first);
        String firstDuration = duration.getText().toString();
        assertNotEquals("00:00.0", firstDuration);
        assertEquals("PLAYING", text(screen.getWindow().getDecorView(), R.id.media_state_text));
        // Each take is registered as 1000 ms long, so idling that long lets the automatic playback
        // run to its end before the playback controls are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.playback_layout).getVisibility());
        // Replays the current take, which adds a second entry for the first take to the log.
        screen.findViewById(R.id.play_veldevex_imagebutton).performClick();
        hold(screen, second);
        // The log reads: first take (automatic playback), first take again (the play button),
        // second take (automatic playback after the second hold).
        assertEquals(Arrays.asList(HostAudio.key(first), HostAudio.key(first), HostAudio.key(second)), audio.played);

        // Undo drops the second take, so the duration text must return to exactly what the first
        // take showed.
        screen.findViewById(R.id.undo_recording_button).performClick();
        assertEquals(firstDuration, duration.getText().toString());
        screen.findViewById(R.id.done_recording_button).performClick();
        // Done opens a name dialog, and confirming it saves the tone and closes the screen.
        AlarmsTest.typeInDialog(R.id.veldevex_name_text, "Morning Roar");
        assertTrue(screen.isFinishing());

        // The saved tone keeps requiresUpload set until the server has answered the upload, so
        // this waits for it to clear.
        waitFor("the upload", () -> !AlarmToneManager.getInstance().getAlarmTones(false).get(0).isRequiresUpload());
        DBAlarmTone saved = AlarmToneManager.getInstance().getAlarmTones(false).get(0);
        AlarmDto onServer = serverTone(me, "Morning Roar");
        assertEquals(saved.getId(), onServer.getId());
        assertEquals(AlarmType.USER_UPLOAD, onServer.getAlarmType());
        Response audioOnServer = call(cb -> rest().getAlarm(me.getPartyId(), onServer.getId(), cb));
        // The server holds the first take's bytes, not the second's, which shows that the undone
        // take was not the one uploaded.
        assertArrayEquals(first, ((TypedByteArray) audioOnServer.getBody()).getBytes());
        // A freshly opened tones list shows the new tone as its only row.
        assertEquals(Arrays.asList("Morning Roar"), rowNames(Robolectric.buildActivity(AlarmTonesActivity.class).setup().get()));
    }

    @Test
    public void aTakeTooShortToStopLeavesThePreviousTakeToSave() throws Exception {
        useSession(createUser("Kit"));
        NewAlarmToneActivity screen = Robolectric.buildActivity(NewAlarmToneActivity.class).setup().get();
        byte[] good = clip("good take");
        // Only the good take is registered with the player shadow, because the failed take never
        // plays.
        new HostAudio(good);
        hold(screen, good);

        // Starts a second take by hand, outside hold, so that the recorder can be swapped out
        // before the release.
        View record = screen.findViewById(R.id.record_alarm_tone_button), recorder = screen.findViewById(R.id.record_veldevex_view);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The output path is read from the real recorder before it is replaced. The short take's
        // bytes land in the file that the second take was writing.
        Files.write(Paths.get(shadowOf(ReflectionHelpers.<MediaRecorder>getField(recorder, "mediaRecorder")).getOutputPath()), clip("tap"));
        // The replacement recorder throws from stop(), which is the path the screen takes when a
        // take is too short.
        ReflectionHelpers.setField(recorder, "mediaRecorder", new MediaRecorder() {
            @Override
            public void stop() {
                throw new RuntimeException("stop failed");   // what a device does when no audio was captured
            }
        });
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Saving now has to keep the first take, because the failed stop must not have replaced
        // it.
        screen.findViewById(R.id.done_recording_button).performClick();
        AlarmsTest.typeInDialog(R.id.veldevex_name_text, "Keeper");
        DBAlarmTone saved = AlarmToneManager.getInstance().getAlarmTones(false).get(0);
        // The stored file under the app's file root holds the good take's bytes byte for byte.
        assertArrayEquals(good, Files.readAllBytes(new File(VeldevexApplication.getContext().getFileRoot() + saved.getFileName()).toPath()));
    }

    @Test
    public void olderRecorderRecordsPlaysAndSavesWhenStartedDirectly() throws Exception {
        useSession(createUser("Otto"));
        AlarmToneActivity screen = Robolectric.buildActivity(AlarmToneActivity.class).setup().get();
        View save = screen.findViewById(R.id.save_alarm_tone_button);
        // Save stays disabled until a take has been recorded.
        assertFalse(save.isEnabled());
        screen.findViewById(R.id.record_alarm_tone_button).performClick();
        // The first click starts recording. The recorder field is read only after that, because it
        // is created for the take.
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
        String output = shadowOf(recorder).getOutputPath();
        byte[] take = clip("old school");
        Files.write(Paths.get(output), take);   // what the microphone gave
        // The second click stops the take, which enables saving.
        screen.findViewById(R.id.record_alarm_tone_button).performClick();
        assertTrue(save.isEnabled());

        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the screen creates, so the one started by play can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Without registered media info, the player shadow cannot prepare the output file. 1000 ms
        // is enough for it to reach STARTED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(output), new ShadowMediaPlayer.MediaInfo(1000, 0));
        screen.findViewById(R.id.play_alarm_tone_button).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // Playback uses the recorded output file itself as its data source.
        assertEquals(DataSource.toDataSource(output), shadowOf(players.get(0)).getDataSource());

        // Saving with an empty name is refused with a toast.
        save.performClick();
        assertEquals("Please enter a name for this Veldevex", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.alarm_tone_name_text)).setText("Old School");
        // With a name entered, saving closes the screen and stores the tone under that name with
        // the take's bytes.
        save.performClick();
        assertTrue(screen.isFinishing());
        DBAlarmTone saved = AlarmToneManager.getInstance().getAlarmTones(false).get(0);
        assertEquals("Old School", saved.getAlarmToneName());
        assertArrayEquals(take, Files.readAllBytes(new File(VeldevexApplication.getContext().getFileRoot() + saved.getFileName()).toPath()));
    }

    @Test
    @Config(shadows = MicRecorder.class)
    public void olderRecorderSurvivesAnEmptyTakeAndAPauseAndFinishesATakeBeforeSavingIt() throws Exception {
        useSession(createUser("Pia"));
        ActivityController<AlarmToneActivity> controller = Robolectric.buildActivity(AlarmToneActivity.class).setup();
        AlarmToneActivity screen = controller.get();
        View record = screen.findViewById(R.id.record_alarm_tone_button), save = screen.findViewById(R.id.save_alarm_tone_button);
        // With MicRecorder in force, the second click's stop throws because no output file was
        // written.
        record.performClick();
        record.performClick();   // tapped twice at once: the microphone gave nothing
        // The failed stop leaves save disabled, so an empty take can never be saved.
        assertFalse(save.isEnabled());
        record.performClick();
        controller.pause().resume();   // a call came in while recording
        // The test expects the pause to have ended the take started on the click before it, so
        // this click opens a new take that the written file then fills.
        record.performClick();
        Files.write(Paths.get(shadowOf((MediaRecorder) ReflectionHelpers.getField(screen, "mediaRecorder")).getOutputPath()), clip("take"));
        record.performClick();
        // The click after the file is written stops the take normally, which enables save.
        assertTrue(save.isEnabled());

        record.performClick();   // one more take, saved while it is being recorded
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "mediaRecorder");
        byte[] encore = clip("encore");
        Files.write(Paths.get(shadowOf(recorder).getOutputPath()), encore);
        ((EditText) screen.findViewById(R.id.alarm_tone_name_text)).setText("Encore");
        // Saving while a take is still recording must finish it first.
        save.performClick();
        // A released recorder shows that the screen both stopped it and released it before storing
        // the file.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        DBAlarmTone saved = AlarmToneManager.getInstance().getAlarmTones(false).get(0);
        // The stored file holds the take that was still recording, not the earlier one.
        assertArrayEquals(encore, Files.readAllBytes(new File(VeldevexApplication.getContext().getFileRoot() + saved.getFileName()).toPath()));
    }

    /** The device's recorder: stop() fails when the microphone gave no audio. */
    @Implements(MediaRecorder.class)
    public static class MicRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // The parent's stop runs first so the shadow's state moves on as it normally would.
            // Only then is the missing file turned into a failure.
            super.stop();
            // A take counts as empty when nothing was written at the recorder's output path.
            if (!new File(getOutputPath()).exists()) {
                throw new RuntimeException("stop failed.");
            }
        }
    }

    @Test
    public void tonesListShowsOwnTonesFromTheServerPlaysDeletesAndSyncs() throws Exception {
        LoginSuccessDto me = createUser("Tess");
        useSession(me);
        // The own tone is uploaded straight to the server and then fetched by the normal tone
        // download, so it arrives the way a tone from another device would.
        byte[] hoot = clip("hoot");
        AlarmsTest.uploadTone(me, "Hoot", hoot);
        AlarmsTest.downloadTones();
        // Waits until exactly one tone of the getAlarmTones(false) list is stored locally, meaning
        // the uploaded tone has been downloaded.
        waitFor("own tone", () -> AlarmToneManager.getInstance().getAlarmTones(false).size() == 1);
        byte[] hum = clip("hum");
        // A second tone that exists only on the device, with its upload still pending.
        DBAlarmTone pending = pendingTone(me, "Hum", hum);

        AlarmTonesActivity screen = Robolectric.buildActivity(AlarmTonesActivity.class).setup().get();
        // The list shows both the downloaded tone and the pending one, in this order.
        assertEquals(Arrays.asList("Hoot", "Hum"), rowNames(screen));
        HostAudio audio = new HostAudio(hoot, hum);
        // Pressing play in a row plays that tone's file, and only that one is logged.
        row(screen, 0).findViewById(R.id.play_alarm_tone_imagebutton).performClick();
        assertEquals(Arrays.asList(HostAudio.key(hoot)), audio.played);

        screen.findViewById(R.id.sync_alarm_tones_button).performClick();
        // The pending tone gets a server id once the sync has uploaded it.
        waitFor("the sync", () -> AlarmToneManager.getInstance().getAlarmToneByLocalId(pending.getLocalId()).getId() != null);
        assertNotNull(serverTone(me, "Hum"));

        ListView rows = screen.findViewById(R.id.alarm_tones_list_view);
        long hootId = rows.getItemIdAtPosition(0);
        // A long click on the first row puts the list into delete mode for that row.
        rows.getOnItemLongClickListener().onItemLongClick(rows, row(screen, 0), 0, hootId);
        // row builds a fresh view from the adapter, so it reflects delete mode rather than the
        // view fetched before the long click.
        View delete = row(screen, 0).findViewById(R.id.delete_alarm_tone_button);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // The row leaves the list at once, before the server has answered.
        assertEquals(Arrays.asList("Hum"), rowNames(screen));
        // The local record goes away once the deletion has gone through. The list's item id is the
        // local id, so it can be used to look the record up.
        waitFor("the deletion", () -> AlarmToneManager.getInstance().getAlarmToneByLocalId((int) hootId) == null);
        // The server no longer returns the tone by name.
        assertNull(serverTone(me, "Hoot"));
    }

    @Test
    public void aToneDeletedBeforeItsUploadIsAnsweredStaysDeleted() throws Exception {
        LoginSuccessDto me = createUser("Vera");
        useSession(me);
        DBAlarmTone tone = pendingTone(me, "Buzz", clip("buzz"));
        // The upload is started but not waited for, so the local deletion below lands before its
        // answer.
        AlarmToneManager.getInstance().uploadAlarmTones();
        new AlarmTonesRepository(VeldevexApplication.getContext()).deleteById(tone.getLocalId());   // the delete confirmed first
        waitFor("the upload's answer", () -> serverTone(me, "Buzz") != null);
        // Lets any remaining background work finish, so a late upload answer cannot write the
        // record back after this check.
        settle();
        // The upload's answer must not bring the deleted record back.
        assertNull(AlarmToneManager.getInstance().getAlarmToneByLocalId(tone.getLocalId()));
    }

    @Test
    public void selectModeListsSystemTonesAndPicksOneForAnAlarm() {
        useSession(createUser("Ugo"));
        AlarmsTest.downloadTones();
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // The tone row of the alarm screen opens the tones list in pick mode, and the intent it
        // starts is kept for delivering the result.
        alarm.findViewById(R.id.veldevex_alarm_settings_row).performClick();
        Intent pick = shadowOf(alarm).getNextStartedActivity();
        AlarmTonesActivity tones = Robolectric.buildActivity(AlarmTonesActivity.class, pick).setup().get();
        List<String> names = rowNames(tones);
        // Eight rows, the same count that downloadTones waited for.
        assertEquals(8, names.size());
        ListView rows = tones.findViewById(R.id.alarm_tones_list_view);
        int position = names.indexOf("Double Beep");
        // A plain click in pick mode selects the tone and closes the list with RESULT_OK.
        rows.performItemClick(row(tones, position), position, rows.getItemIdAtPosition(position));
        assertTrue(tones.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tones).getResultCode());
        // Hands the list's result back to the alarm screen, which then shows the picked tone's
        // name in its row.
        shadowOf(alarm).receiveResult(pick, Activity.RESULT_OK, shadowOf(tones).getResultIntent());
        assertEquals("Double Beep", ((AlarmSettingsRow) alarm.findViewById(R.id.veldevex_alarm_settings_row)).getData());
    }

    // ---------------------------------------------------------------- helpers

    /** Holds the record button down while the host's microphone gives the take, then lets go. */
    private static void hold(NewAlarmToneActivity screen, byte[] take) throws Exception {
        View record = screen.findViewById(R.id.record_alarm_tone_button);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recorder lives in the recording view, not in the activity, and is read after the
        // press because that is when it is created.
        MediaRecorder recorder = ReflectionHelpers.getField(screen.findViewById(R.id.record_veldevex_view), "mediaRecorder");
        // Writing the take into the recorder's output file stands in for what the microphone would
        // have captured.
        Files.write(Paths.get(shadowOf(recorder).getOutputPath()), take);
        assertEquals("RECORDING", text(screen.getWindow().getDecorView(), R.id.media_state_text));
        assertEquals(View.GONE, screen.findViewById(R.id.playback_layout).getVisibility());
        // Eight ticks of 25 ms real sleep add up to 200 ms of wall time, enough for the duration
        // text to move past 00:00.0. Each tick also advances the main looper by 40 ms so the timer
        // callbacks run.
        for (int tick = 0; tick < 8; tick++) {   // the waveform and duration follow the real clock
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        // The release stops the take and, as the test above shows, starts playback at once.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A tone recorded on this device earlier, whose upload has not gone through. */
    private static DBAlarmTone pendingTone(LoginSuccessDto owner, String name, byte[] contents) throws Exception {
        DBAlarmTone tone = new DBAlarmTone();
        tone.setAlarmToneName(name);
        tone.setUserId(owner.getPartyId());
        // Marked for upload, with a one-second duration and a file name made from the tone's name,
        // so the list and a sync treat it like a tone recorded on this device.
        tone.setDuration(1f);
        tone.setRequiresUpload(true);
        tone.setFileName(name + ".mp4");
        // The file goes under the app's file root, where the app looks up tones by their stored
        // file name.
        Files.write(Paths.get(VeldevexApplication.getContext().getFileRoot() + tone.getFileName()), contents);
        // Stored straight through the repository, so the record waits for a later upload or sync
        // to send it.
        new AlarmTonesRepository(VeldevexApplication.getContext()).create(tone);
        return tone;
    }

    private static View row(AlarmTonesActivity screen, int position) {
        ListView rows = screen.findViewById(R.id.alarm_tones_list_view);
        // Passing null as the convertView makes the adapter inflate a new view on every call, so
        // the result reflects the adapter's current state.
        return rows.getAdapter().getView(position, null, rows);
    }

    private static List<String> rowNames(AlarmTonesActivity screen) {
        List<String> names = new ArrayList<>();
        // The count is read again on every pass, because the number of list rows can change
        // between calls.
        for (int i = 0; i < ((ListView) screen.findViewById(R.id.alarm_tones_list_view)).getCount(); i++) {
            names.add(text(row(screen, i), R.id.row_alarm_tone_name_text));
        }
        return names;
    }

    private static AlarmDto serverTone(LoginSuccessDto owner, String name) {
        // Fetches the owner's full tone list from the server synchronously.
        List<AlarmDto> tones = call(cb -> rest().getAlarms(owner.getPartyId(), cb));
        for (AlarmDto tone : tones) {
            if (name.equals(tone.getName())) return tone;
        }
        // Returns null when no tone has that name. The deletion checks rely on this.
        return null;
    }
}
