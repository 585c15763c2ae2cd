/*
 * Reacts to a broadcast by asking the AlarmEventManager singleton to program the next alarm,
 * without reading the context or intent.
 */
package com.veldevex.androidapp.components.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldevex.androidapp.business.managers.AlarmEventManager;

public class TimeZoneChangedReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmEventManager.getInstance().programNextAlarm();
    }
}
