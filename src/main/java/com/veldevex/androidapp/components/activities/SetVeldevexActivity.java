/*
 * Lets the user attach an alarm tone to a friend's event and send it to the server. Each onResume
 * binds the views, header buttons and tone repository, then fills in the friend and alarm details
 * from the launching intent. The header folder button opens AlarmTonesActivity for a result, and
 * the chosen tone's id is kept in alarmToneSystemId. When an AlarmToneReadyEvent arrives, a new
 * recording is named, saved and uploaded, and its server id is stored before the event update.
 * Without a recording, the event update goes out directly with the tone already chosen, and a
 * successful update closes the screen.
 */
package com.veldevex.androidapp.components.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.AlarmDto;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.events.AlarmToneReadyEvent;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.components.widgets.AvatarWidget;
import com.veldevex.androidapp.components.widgets.RecordVeldevexView;
import com.veldevex.androidapp.components.widgets.VeldevexEditText;
import com.veldevex.androidapp.framework.activities.VeldevexSlidingActivity;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import java.io.File;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SetVeldevexActivity extends VeldevexSlidingActivity{
    /**
     * onActivityResult matches on this code, so only a result from the tone picker, and only with
     * RESULT_OK, loads a tone.
     */
    private static final int REQUEST_CODE_LOAD_VELDEVEX = 0;

    // Layout elements
    private TextView friendNameText;
    private TextView friendInfoText;
    private TextView timeText;
    private TextView dateText;
    private RecordVeldevexView recordVeldevexView;
    private AvatarWidget avatarWidget;

    // Layout vars
    private Date veldevexDate = null;
    private Integer veldevexHour;
    private Integer veldevexMinute;

    /**
     * Local database id of the tone that was picked or just saved.
     */
    private Integer alarmToneId;
    /**
     * Id sent as the event's alarm id. It comes from the loaded tone or from the upload response,
     * and stays null until one of those sets it.
     */
    private Integer alarmToneSystemId;

    // data
    private String friendName;
    private Integer friendId;
    /**
     * Set only from a positive INTENT_PARAM_ALARM_ID; otherwise it stays null and is passed to the
     * DTO as is.
     */
    private Integer eventId;
    private DBAlarm alarm;
    private List<DBAlarmTone> alarmTones = null;

    private AlarmTonesRepository alarmTonesRepository;
    private ArrayAdapter<DBAlarmTone> alarmTonesAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_veldevex);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Views are looked up again on every resume. setupUI must run before initData, which
        // writes into the text views and the avatar widget.
        setupUI();
        setupViewBinding();
        setupRepositories();

        // set header
        setHeading(R.string.title_activity_set_veldevex);

        initData();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Guards the case where the activity pauses before the first onResume has found the view.
        if (recordVeldevexView != null) {
            recordVeldevexView.stopPlaying();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled picker falls through here, so the previous tone selection is kept.
        if (requestCode == REQUEST_CODE_LOAD_VELDEVEX && resultCode == Activity.RESULT_OK) {
            handleLoadVeldevex(data);
        }
    }

    /**
     * Every delivered AlarmToneReadyEvent starts the send flow; the event's contents are not read.
     */
    public void onEvent(AlarmToneReadyEvent event){
        sendVeldevex();
    }

    // Setup UI
    private void setupUI() {
        this.friendNameText = (TextView)findViewById(R.id.friend_name_text);
        this.friendInfoText = (TextView)findViewById(R.id.friend_info_text);
        this.timeText = (TextView)findViewById(R.id.time_text);
        this.dateText = (TextView)findViewById(R.id.date_text);

        this.recordVeldevexView = (RecordVeldevexView)findViewById(R.id.record_veldevex_view);
        this.avatarWidget = (AvatarWidget)findViewById(R.id.friend_avatar_widget);

    }

    private void setupViewBinding() {

        configureHeaderLeftButtonBack();

        configureHeaderRightButton(R.drawable.st_bg_header_folder_button, new View.OnClickListener(){
            @Override
            public void onClick(View v){
                handleLoadExistingAlarmsClicked();
            }
        });
    }

    // Setup Layout
    private void initData(){
        Intent intent = getIntent();
        if(intent.hasExtra("INTENT_PARAM_ALARM_ID") ){
            long id = intent.getLongExtra("INTENT_PARAM_ALARM_ID", 0);

            // A missing extra yields the default 0, so the friend fields stay empty and friendId
            // stays null.
            if(id > 0){
                // Both ids arrive as longs and are narrowed to int by the casts.
                eventId = (int)id;
                this.friendId = (int)intent.getLongExtra("INTENT_PARAM_FRIEND_ID",0);
                this.friendName = intent.getStringExtra("INTENT_PARAM_FRIEND_NAME");

                friendNameText.setText(friendName);
                avatarWidget.setUserId(this.friendId);
                dateText.setText(intent.getStringExtra("INTENT_PARAM_ALARM_DATE"));
                timeText.setText(intent.getStringExtra("INTENT_PARAM_ALARM_TIME"));
            }
        }
    }

    // Setup Repositories
    private void setupRepositories(){
        // Keeps a single repository across repeated resumes.
        if(alarmTonesRepository == null){
            alarmTonesRepository = new AlarmTonesRepository(this);
        }
    }

    private void handleLoadExistingAlarmsClicked() {
        Intent intent = new Intent(this, AlarmTonesActivity.class);

        // Asks the picker to return an existing tone rather than add one.
        intent.putExtra("INTENT_PARAM_LOAD_VELDEVEX", true);
        intent.putExtra("INTENT_PARAM_ADD_VELDEVEX ", false);

        startActivityForResult(intent, REQUEST_CODE_LOAD_VELDEVEX);
    }

    private void handleLoadVeldevex(final Intent data) {
        alarmToneId = data.getIntExtra("INTENT_PARAM_ALARM_TONE_ID", 0);

        // Assign selected alarm to this recordVeldevexView
        if (alarmToneId > 0) {
            // Load alarm tone from db
            DBAlarmTone alarmTone = alarmTonesRepository.getById(alarmToneId);
            // This id, not alarmToneId, is what sendVeldevexEvent puts into the DTO.
            this.alarmToneSystemId = alarmTone.getId();

            recordVeldevexView.setLoadedAlarmTone(alarmTone);
        }
    }

    // Add alarm to event
    private void sendVeldevexEvent(){
        // update Friend Event
        final AlarmEventDto alarmEventDto = new AlarmEventDto();
        final int userId = SessionManager.getInstance().getUserId();

        alarmEventDto.setSenderPersonId(userId);
        alarmEventDto.setTargetPersonId(friendId);
        alarmEventDto.setAlarmId(alarmToneSystemId);
        // eventId picks the event to update; friendId is also passed separately to updateEvent
        // below.
        alarmEventDto.setId(eventId);

        RunnableCallback<AlarmEventDto> createEventCallback = new RunnableCallback<AlarmEventDto>(){
            @Override
            public void success(AlarmEventDto dto, Response response){
                handleUpdateFriendEventSuccess(dto);
            }
            @Override
            public void failure(RetrofitError error){
                handleUpdateFriendEventFailure(error);
            }
            @Override
            public void makeCall(Callback<AlarmEventDto> callback){
                VeldevexApplication.getContext().getRestService().updateEvent(friendId, alarmEventDto,callback);
            }
        };

        VeldevexApplication.callRestService(createEventCallback);

    }

    private void handleUpdateFriendEventSuccess(AlarmEventDto dto){
        Toast.makeText(this, "Veldevex has been set!", Toast.LENGTH_LONG).show();
        // The screen closes only on success; after a failure the user stays here and can try
        // again.
        finish();
    }

    private void handleUpdateFriendEventFailure(RetrofitError error){
        Toast.makeText(this, "Error setting Veldevex", Toast.LENGTH_LONG).show();
    }

    private void sendVeldevex() {

        // If we've recorded a Veldevex, then we must give it a name.
        if (recordVeldevexView.hasRecording()) {
            // Show dialogue to give our Veldevex a name.
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_veldevex_name, null);
            final VeldevexEditText input = (VeldevexEditText) dialogView.findViewById(R.id.veldevex_name_text);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Send Veldevex?");
            alert.setMessage("Please give your Veldevex a name if you wish to save it.");
            alert.setView(dialogView);
            alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String name = input.getText().toString();

                    // Only an empty field falls back to the placeholder; whitespace-only text is
                    // kept as typed.
                    if (name.isEmpty()) {
                        name = "Temp-Veldevex";
                    }

                    // Save the Veldevex to the db and send.
                    alarmToneId = recordVeldevexView.saveAlarmTone(name);
                    uploadAlarmTone(alarmToneId);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });
            // show returns at once: nothing is sent until Send is tapped, and Cancel sends
            // nothing.
            alert.show();

        } else {
            sendVeldevexEvent();
        }
    }

    private void uploadAlarmTone(Integer alarmToneId) {

        final int senderPersonId = SessionManager.getInstance().getUserId();
        final DBAlarmTone alarmTone = alarmTonesRepository.getById(alarmToneId);
        // The file name is appended straight to the root string, so any path separator has to come
        // from the root.
        final File file = new File(VeldevexApplication.getContext().getFileRoot() + alarmTone.getFileName());
        // When the file is absent, no upload or event update happens and no message is shown.
        if (file.exists()) {
            // The recording is uploaded with the MIME type audio/mp4.
            TypedFile alarmFile = new TypedFile("audio/mp4", file);
            RunnableCallback<AlarmDto> createAlarmCallback = new RunnableCallback<AlarmDto>() {
                @Override
                public void success(AlarmDto alarmDto, Response response) {
                    // The local id is passed on so the success handler can find the row before its
                    // id is replaced.
                    handleUploadAlarmSuccess(alarmDto, alarmToneId);
                }
                @Override
                public void failure(RetrofitError error) {
                    handleUploadAlarmFailure(error);
                }
                @Override
                public void makeCall(Callback<AlarmDto> callback) {
                    VeldevexApplication.getContext().getRestService().uploadAlarm(senderPersonId, alarmTone.alarmToneName, alarmTone.getDuration(), alarmFile, callback);
                }
            };
            VeldevexApplication.callRestService(createAlarmCallback);
        }
    }

    /**
     * Re-reads the tone by its local id, clears the upload flag and replaces its id with the
     * server's id. Later loads through handleLoadVeldevex therefore get the server id from getId().
     */
    private void handleUploadAlarmSuccess(AlarmDto alarmDto, Integer alarmToneId) {
        //update db;
        DBAlarmTone alarmTone = alarmTonesRepository.getById(alarmToneId);

        alarmTone.setRequiresUpload(false);
        alarmTone.setId(alarmDto.getId());
        alarmTonesRepository.update(alarmTone);

        // sendVeldevexEvent reads alarmToneSystemId into the DTO, so the server id has to be stored
        // here first; reversing these two steps would send the previous or a null alarm id.
        alarmToneSystemId = alarmDto.getId();

        sendVeldevexEvent();
    }

    /**
     * An upload failure shows the same toast as an event failure and ends the flow without an
     * event update.
     */
    private void handleUploadAlarmFailure(RetrofitError error) {
        Toast.makeText(this, "Error setting Veldevex", Toast.LENGTH_LONG).show();
    }


}
