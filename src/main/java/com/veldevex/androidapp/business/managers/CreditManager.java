/*
 * Tracks the user's credit balance and calls the credit endpoints of the REST service. The balance
 * lives in SharedPreferences and is refreshed from credit-check responses, while results of server
 * calls reach the rest of the app as CreditCheckEvent posts on the default EventBus. Each server
 * operation wraps its request in a RunnableCallback whose makeCall issues the REST call and whose
 * success and failure handle the outcome, and hands it to VeldevexApplication.callRestService. The
 * credit cost of a send is looked up locally from a fixed table by recipient count.
 */
package com.veldevex.androidapp.business.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.veldevex.androidapp.business.dtos.CreditCheckDto;
import com.veldevex.androidapp.business.dtos.CreditSource;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.dtos.TransactionType;
import com.veldevex.androidapp.business.events.CreditCheckEvent;
import com.veldevex.androidapp.business.events.UserUpdatedEvent;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreditManager {

    private static CreditManager self;
    private final String TAG = getClass().getSimpleName();
    private final Context context;
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the preferences file is private to the app.
     */
    private final int PRIVATE_MODE = 0;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    public CreditManager(Context context) {
        this.context = context;
        // One preferences file and one editor are kept for the manager's lifetime and reused by
        // every write.
        pref = context.getSharedPreferences("SHARED_PREFERENCES_NAME", PRIVATE_MODE);
        editor = pref.edit();
    }

    public static CreditManager getInstance() {
        if (self == null) {
            self = new CreditManager(VeldevexApplication.getContext());
        }
        return self;
    }

    /**
     * Fetches the balance from the server and reports it through a CreditCheckEvent without
     * storing it locally.
     */
    public void checkCredit() {
        this.requestCredit();
    }

    public void reportCreditPurchase(Integer credits, BigDecimal paidAmount, String referenceNumber) {
        this.sendCreditDetails(credits, paidAmount, referenceNumber);
    }


    public Integer getRequiredCredits(Integer recipients) {
        return this.lookupRequiredCredits(recipients);
    }

    /**
     * Asks the server whether the user can afford a send to this many recipients; unlike
     * checkCredit(), success also stores the returned balance.
     */
    public void checkCredit(Integer recipients) {
        this.queryRequiredCredits(recipients);
    }

    public void setCurrentCredits(Integer credits) {
        this.setCurrentCredits(credits, false);
    }

    /**
     * commit writes to storage before returning, so getCurrentCredits sees the new value straight
     * away. UserUpdatedEvent is posted only when sendEvent is true.
     */
    public void setCurrentCredits(Integer credits, Boolean sendEvent) {
        editor.putInt("SHARED_PREFERENCES_CURRENT_CREDITS", credits);
        editor.commit();
        if (sendEvent) {
            EventBus.getDefault().post(new UserUpdatedEvent());
        }
    }

    public Integer getCurrentCredits() {
        // Returns 0 when no balance has been stored yet.
        int result = this.pref.getInt("SHARED_PREFERENCES_CURRENT_CREDITS", 0);
        return result;
    }

    private void requestCredit() {
        final int userId = SessionManager.getInstance().getUserId();

        RunnableCallback<Integer> checkCreditCallback = new RunnableCallback<Integer>() {
            @Override
            public void success(Integer credits, Response response) {
                EventBus.getDefault().post(new CreditCheckEvent(userId, credits));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // A failed request is reported with a balance of 0.
                EventBus.getDefault().post(new CreditCheckEvent(userId, 0));
            }

            @Override
            public void makeCall(Callback<Integer> wrapperCallback) {
                VeldevexApplication.getContext().getRestService().getCredit(userId, wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(checkCreditCallback);
    }

    /**
     * The recipient count is clamped to 1..10 before the lookup; for example 0 is priced as 1 (25
     * credits) and 15 as 10 (100 credits). Each added recipient costs 15, then 10, then 5 credits
     * as the count grows: 25, 40, 50, 60, 70, 80, 85, 90, 95, 100.
     */
    private Integer lookupRequiredCredits(Integer recipients) {
        if (recipients > 10)
            recipients = 10;

        if (recipients < 1)
            recipients = 1;

        // 25 is only a starting value; after clamping, every count from 1 to 10 hits a case.
        int result = 25;
        switch (recipients) {
            case 1:
                result = 25;
                break;

            case 2:
                result = 40;
                break;

            case 3:
                result = 50;
                break;

            case 4:
                result = 60;
                break;

            case 5:
                result = 70;
                break;

            case 6:
                result = 80;
                break;

            case 7:
                result = 85;
                break;

            case 8:
                result = 90;
                break;

            case 9:
                result = 95;
                break;

            case 10:
                result = 100;
        }
        return result;
    }

    private void queryRequiredCredits(Integer recipients) {
        final int userId = SessionManager.getInstance().getUserId();
        final CreditCheckDto creditCheckDto = new CreditCheckDto();

        creditCheckDto.setPersonId(userId);
        // The recipient count is sent in the DTO's VeldevexBombNumber field.
        creditCheckDto.setVeldevexBombNumber(recipients);

        RunnableCallback<CreditCheckDto> checkCreditCallback = new RunnableCallback<CreditCheckDto>() {
            @Override
            public void success(CreditCheckDto responseCreditCheckDto, Response response) {
                // The server's balance replaces the stored one without posting UserUpdatedEvent;
                // the CreditCheckEvent carries the full response.
                CreditManager.this.setCurrentCredits(responseCreditCheckDto.getCredit());
                EventBus.getDefault().post(new CreditCheckEvent(responseCreditCheckDto));
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Failure posts null as the credit value, whereas requestCredit posts 0.
                EventBus.getDefault().post(new CreditCheckEvent(userId, null));
            }

            @Override
            public void makeCall(Callback<CreditCheckDto> wrapperCallback) {
                VeldevexApplication.getContext().getRestService().checkCredit(userId, creditCheckDto, wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(checkCreditCallback);
    }

    /**
     * Reports a completed in-app purchase to the server as a credit transaction with source
     * GOOGLE_IAP. The outcome is ignored, and the local balance is not changed here.
     */
    private void sendCreditDetails(Integer credits, BigDecimal paidAmount, String referenceNumber) {
        final int userId = SessionManager.getInstance().getUserId();
        final CreditTransactionDto creditTransactionDto = new CreditTransactionDto();

        creditTransactionDto.setAmount(credits);
        creditTransactionDto.setDescription("Android");
        creditTransactionDto.setPaidAmount(paidAmount);
        creditTransactionDto.setPartyId(userId);
        creditTransactionDto.setReferenceNumber(referenceNumber);
        creditTransactionDto.setSource(CreditSource.GOOGLE_IAP);
        creditTransactionDto.setTransactionType(TransactionType.CREDIT);

        RunnableCallback<RestResponseDto> sendCreditCallback = new RunnableCallback<RestResponseDto>() {
            @Override
            public void success(RestResponseDto createCreditResponseDto, Response response) {
                // do nothing
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // do nothing
            }

            @Override
            public void makeCall(Callback<RestResponseDto> wrapperCallback) {
                VeldevexApplication.getContext().getRestService().addCredit(userId, creditTransactionDto, wrapperCallback);
            }
        };

        VeldevexApplication.callRestService(sendCreditCallback);
    }

}
