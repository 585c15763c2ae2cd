/*
 * Stand-in billing service binder for in-app billing v3 (what Google Play's billing service
 * answers through IInAppBillingService), written for this app from its caller
 * SendVeldevexActivity. Nothing in main code creates or registers it.
 *
 * By default it answers unpaid:
 *  - getPurchases: RESPONSE_CODE 0 and empty INAPP_PURCHASE_ITEM_LIST / INAPP_PURCHASE_DATA_LIST /
 *    INAPP_DATA_SIGNATURE_LIST;
 *  - getBuyIntent: RESPONSE_CODE 3 (billing unavailable) and no BUY_INTENT;
 *  - consumePurchase: 8 (item not owned) for any token.
 *
 * Only a test's own call to allowPurchase(sku) lets the next getBuyIntent for that sku succeed
 * (one purchase per call): it answers RESPONSE_CODE 0 with a BUY_INTENT PendingIntent, and the
 * purchase is owned from then on (listed by getPurchases). While it is owned, getBuyIntent for
 * that sku answers 7 (already owned); consumePurchase of its purchaseToken answers 0 and
 * removes it.
 * The purchase data is JSON with orderId, packageName, productId, purchaseTime, purchaseState,
 * developerPayload and purchaseToken, and the signature is the fixed text UNSIGNED_SIGNATURE.
 *
 * How a Robolectric test drives a purchase through SendVeldevexActivity:
 *   StandInBillingService billing = new StandInBillingService(context);
 *   // The registered Intent must equal the one the app binds (action, and package if set).
 *   // Robolectric 4.18 rejects bindService with an Intent that has neither component nor package.
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *       new Intent("com.android.vending.billing.InAppBillingService.BIND"),
 *       new ComponentName("com.android.vending", StandInBillingService.class.getName()),
 *       billing);
 *   ... start SendVeldevexActivity (it binds in onCreate) ...
 *   billing.allowPurchase("100credits");
 *   ... let the credit check come back short, so the activity calls getBuyIntent and
 *       startIntentSenderForResult ...
 *   ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
 *   shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
 *       billing.getLastPurchaseResult());
 * getLastPurchaseResult() is the answer a purchase screen gives: RESPONSE_CODE 0,
 * INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE. The intent inside BUY_INTENT carries the same
 * extras (ShadowPendingIntent.getSavedIntent(), or the activity recorded as started).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInBillingService extends IInAppBillingService.Stub {

    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String ACTION_PURCHASE = "com.android.vending.billing.StandInBillingService.PURCHASE";
    public static final String UNSIGNED_SIGNATURE = "STAND-IN-UNSIGNED";

    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final Set<String> allowedSkus = new HashSet<String>();
    /** Owned purchases by purchase token, in purchase order. */
    private final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
    private Intent lastPurchaseResult;
    private int purchaseCount;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** For tests only: lets the next getBuyIntent for this sku answer a purchase. */
    public synchronized void allowPurchase(String sku) {
        allowedSkus.add(sku);
    }

    /**
     * For tests: the result data of the last purchase answered by getBuyIntent (RESPONSE_CODE 0,
     * INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE), or null if none.
     */
    public synchronized Intent getLastPurchaseResult() {
        return lastPurchaseResult == null ? null : new Intent(lastPurchaseResult);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (Purchase purchase : owned.values()) {
                if (purchase.packageName.equals(packageName)) {
                    skus.add(purchase.sku);
                    data.add(purchase.json);
                    signatures.add(UNSIGNED_SIGNATURE);
                }
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                            String type, String developerPayload) {
        Bundle answer = new Bundle();
        for (Purchase purchase : owned.values()) {
            if (purchase.sku.equals(sku) && purchase.packageName.equals(packageName)) {
                answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return answer;
            }
        }
        if (!ITEM_TYPE_INAPP.equals(type) || !allowedSkus.contains(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }

        purchaseCount++;
        String token = "standin-token-" + UUID.randomUUID();
        String json;
        try {
            JSONObject jo = new JSONObject();
            jo.put("orderId", "STANDIN." + purchaseCount);
            jo.put("packageName", packageName);
            jo.put("productId", sku);
            jo.put("purchaseTime", System.currentTimeMillis());
            jo.put("purchaseState", 0);
            jo.put("developerPayload", developerPayload == null ? "" : developerPayload);
            jo.put("purchaseToken", token);
            json = jo.toString();
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", RESULT_ERROR);
            return answer;
        }

        Intent result = new Intent(ACTION_PURCHASE);
        result.putExtra("RESPONSE_CODE", RESULT_OK);
        result.putExtra("INAPP_PURCHASE_DATA", json);
        result.putExtra("INAPP_DATA_SIGNATURE", UNSIGNED_SIGNATURE);
        PendingIntent buyIntent = PendingIntent.getActivity(context, purchaseCount, result,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        allowedSkus.remove(sku);
        owned.put(token, new Purchase(packageName, sku, json));
        lastPurchaseResult = result;

        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putParcelable("BUY_INTENT", buyIntent);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        Purchase purchase = purchaseToken == null ? null : owned.get(purchaseToken);
        if (purchase == null || !purchase.packageName.equals(packageName)) {
            return RESULT_ITEM_NOT_OWNED;
        }
        owned.remove(purchaseToken);
        return RESULT_OK;
    }

    private static final class Purchase {
        final String packageName;
        final String sku;
        final String json;

        Purchase(String packageName, String sku, String json) {
            this.packageName = packageName;
            this.sku = sku;
            this.json = json;
        }
    }
}
