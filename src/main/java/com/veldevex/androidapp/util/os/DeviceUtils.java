/*
 * Supplies device details for login requests: an identifier cached in the PreferenceUtils file and
 * the OS API level. Each is read from preferences first and looked up from the system only when
 * nothing is stored.
 */
package com.veldevex.androidapp.util.os;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;

import de.akquinet.android.androlog.Log;

public class DeviceUtils {

    private static final String TAG = DeviceUtils.class.getCanonicalName();
    private static final int ID_NOTIFICATION = 1;
    private static final int REQEUST_CODE_PUSH_NOTIFICATION_PENDING_INTENT = 0;

    public static String getDeviceId(Context applicationContext) {
        String deviceId = PreferenceUtils.getStringInPrivateDefaultSharedPreference(
                "PREFERENCE_DEVICE_ID", null, applicationContext);

        // A missing or empty cached value starts a new lookup. The result is written back, so
        // later calls read it from preferences.
        if (Strings.isNullOrEmpty(deviceId)) {
            TelephonyManager telephonyManager = (TelephonyManager) applicationContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            deviceId = telephonyManager.getDeviceId();
            Log.e("device Id for phone - device Id : " + deviceId);
            // if deviceId is null, it's most likely we are using a tablet
            if (deviceId == null) {
                deviceId = Settings.Secure.getString(applicationContext.getApplicationContext()
                        .getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.e("device Id for tablet- device Id : " + deviceId);

            }

            // This runs even when both lookups gave null, so an unresolved ID passes the empty
            // check again and is looked up again on the next call.
            PreferenceUtils.putStringInPrivateDefaultSharedPreference(
                    "PREFERENCE_DEVICE_ID", deviceId, applicationContext);
        }
        Log.e("getDeviceId:" + deviceId);
        return deviceId;
    }

    public static int getOsVersion(Context context) {
        int osVersion = PreferenceUtils.getIntInPrivateDefaultSharedPreference(
                "PREFERENCE_OS_VERSION", Integer.MIN_VALUE, context);

        // Integer.MIN_VALUE marks an unset preference. The SDK_INT fallback is not stored, so an
        // int saved under this key always takes precedence.
        if (osVersion == Integer.MIN_VALUE) {
            osVersion = Build.VERSION.SDK_INT;
        }
        return osVersion;
    }

    public static boolean hasTelephonyFeature(Context context) {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

}
