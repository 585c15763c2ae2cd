/*
 * Stand-in for com.android.vending.billing.IInAppBillingService (the in-app billing v3 AIDL
 * interface), written for this app from its caller SendVeldevexActivity, as a plain Java
 * interface (no aidl tool here). Only the calls the app makes: getPurchases, getBuyIntent,
 * consumePurchase, and Stub.asInterface. There is no cross-process proxy: asInterface answers
 * only a binder that is itself a local IInAppBillingService (such as StandInBillingService), and
 * null for anything else.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /**
     * Owned items of the given type ("inapp"): RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST (skus),
     * INAPP_PURCHASE_DATA_LIST (purchase JSON), INAPP_DATA_SIGNATURE_LIST.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /** RESPONSE_CODE, and BUY_INTENT (a PendingIntent) when RESPONSE_CODE is 0. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    /** Response code: 0 when the purchase with this token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            if (obj instanceof IInAppBillingService) {
                return (IInAppBillingService) obj;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
