/*
 * Sends an alarm event to one friend or a group from a background task. First it records any
 * purchased credits with the server. Next it makes sure the chosen alarm tone has a server id,
 * uploading its audio file if needed. Then it updates or creates the event and refreshes the
 * stored credit balance. Every REST call here returns its result directly and runs inside the
 * AsyncTask's doInBackground; only the success toast runs in onPostExecute. The caller learns the
 * outcome only through that toast, and nothing is shown on failure.
 */
package com.veldevex.androidapp.business.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.VeldevexRestService;
import com.veldevex.androidapp.business.dtos.AlarmDto;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.CreditSource;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.TransactionType;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.os.SessionManager;

import java.io.File;
import java.math.BigDecimal;

import retrofit.mime.TypedFile;

public class SendManager {
    private final String TAG = getClass().getSimpleName();
    /**
     * Holds the single instance that getInstance creates on first use.
     */
    private static SendManager self = null;
    /**
     * Used for the success toast; getInstance supplies the application context.
     */
    private final Context context;
    private VeldevexRestService veldevexRestService;

    public SendManager(Context context) {
        this.context = context;
        this.veldevexRestService = VeldevexApplication.getContext().getRestService();
    }

    public static SendManager getInstance() {
        if (self == null) {
            self = new SendManager(VeldevexApplication.getContext());
        }
        return self;
    }

    /**
     * Bundles the arguments and starts a new task per call, returning at once. iapRef and
     * creditsPurchased matter only when creditsPurchased is above 0.
     */
    public void sendVeldevex(AlarmEventDto alarmEventDto, Integer localAlarmToneId, String iapRef, Integer creditsPurchased) {

        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.alarmEventDto = alarmEventDto;
        uploadInfo.localAlarmToneId = localAlarmToneId;
        uploadInfo.iapRef = iapRef;
        uploadInfo.creditsPurchased = creditsPurchased;

        new sendVeldevexAsyncTask().execute(uploadInfo);
    }

    public void sendVeldevex(AlarmEventDto alarmEventDto, Integer localAlarmToneId) {
        // A null reference and 0 credits make the task skip the credit step.
        sendVeldevex(alarmEventDto, localAlarmToneId, null, 0);
    }

    /**
     * Carries all arguments as one object, because the AsyncTask takes a single parameter type.
     */
    private class UploadInfo {
        public AlarmEventDto alarmEventDto;
        public Integer localAlarmToneId;
        public String iapRef;
        public Integer creditsPurchased;
    }

    private class sendVeldevexAsyncTask extends AsyncTask<UploadInfo, Void, Boolean> {
        @Override
        protected Boolean doInBackground(UploadInfo... params) {
            // Stays true unless a tone, upload or event step fails.
            Boolean result = true;
            final int userId = SessionManager.getInstance().getUserId();
            // Only the first parameter is read; sendVeldevex always passes exactly one.
            UploadInfo uploadInfo = params[0];

            // A null or non-positive count skips the credit transaction entirely.
            if (uploadInfo.creditsPurchased != null && uploadInfo.creditsPurchased > 0) {
                CreditTransactionDto creditTransactionDto = new CreditTransactionDto();
                creditTransactionDto.setAmount(uploadInfo.creditsPurchased);
                creditTransactionDto.setDescription("Android");
                // The paid amount is the same fixed value whatever the number of credits
                // purchased.
                creditTransactionDto.setPaidAmount(new BigDecimal(0.99));
                creditTransactionDto.setPartyId(userId);
                creditTransactionDto.setReferenceNumber(uploadInfo.iapRef);
                creditTransactionDto.setSource(CreditSource.GOOGLE_IAP);
                creditTransactionDto.setTransactionType(TransactionType.CREDIT);

                // The credit call's status does not change result, so the send goes ahead either
                // way.
                if ("200".equals(veldevexRestService.addCredit(userId, creditTransactionDto).getStatus())) {
                    // Credit added; a failed add is not handled
                }
            }

            // The tone is found by its local id; if none exists, the task returns false without
            // contacting the server for it.
            DBAlarmTone dbAlarmTone = AlarmToneManager.getInstance().getAlarmToneByLocalId(uploadInfo.localAlarmToneId);

            if (dbAlarmTone == null) {
                result = false;
            } else {
                Integer alarmId;
                // A null server id means the tone has not been uploaded yet.
                if (dbAlarmTone.getId() == null) {
                    File file = new File(VeldevexApplication.getContext().getFileRoot() + dbAlarmTone.getFileName());
                    // A missing audio file ends the task with false before any upload is tried.
                    if (!file.exists()) {
                        result = false;
                        return result;
                    }
                    TypedFile typedFile;
                    typedFile = new TypedFile("audio/mp4", file);

                    AlarmDto alarmDto;
                    // Any upload failure ends the task with false, and no event is sent.
                    try {
                        alarmDto = veldevexRestService.uploadAlarm(userId, dbAlarmTone.getAlarmToneName(), dbAlarmTone.getDuration(), typedFile);
                    } catch (Exception ex) {
                        result = false;
                        return result;
                    }
                    alarmId = alarmDto.getId();
                    // Stores the new server id on the local tone, so later sends of it skip the
                    // upload.
                    AlarmToneManager.getInstance().setAlarmToneSystemId(uploadInfo.localAlarmToneId, alarmId);

                } else {
                    alarmId = dbAlarmTone.getId();
                }

                AlarmEventDto alarmEventDto = uploadInfo.alarmEventDto;
                // The caller's DTO is modified in place to point at the server alarm id.
                alarmEventDto.setAlarmId(alarmId);

                try {
                    // An event that already has an id is updated under its target person, and the
                    // credit balance is not re-read on this path.
                    if (alarmEventDto.getId() != null) {
                        veldevexRestService.updateEvent(alarmEventDto.getTargetPersonId(), alarmEventDto);
                    } else {
                        // If neither a single target nor a target list is set, no event call is
                        // made, yet the credit refresh still runs and the result stays true.
                        if (alarmEventDto.getTargetPersonId() != null) {
                            // Single user Veldevex
                            veldevexRestService.createEvent(userId, alarmEventDto);
                        } else if (alarmEventDto.getTargetPersonIds() != null) {
                            // Group Veldevex
                            veldevexRestService.sendVeldevex(userId, alarmEventDto);
                        }
                        // The balance is re-read from the server and handed to CreditManager after
                        // a create or group send.
                        Integer credits = veldevexRestService.getCredit(userId);
                        CreditManager.getInstance().setCurrentCredits(credits, true);
                    }
                } catch (Exception ex) {
                    // Any exception in the event stage gives false; a tone upload done earlier
                    // stays recorded.
                    result = false;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean uploadSuccess) {
            super.onPostExecute(uploadSuccess);
            // Failures show nothing to the user.
            if (uploadSuccess) {
                Toast.makeText(context, R.string.toast_veldevex_has_been_sent, Toast.LENGTH_LONG).show();
            }
        }
    }
}
