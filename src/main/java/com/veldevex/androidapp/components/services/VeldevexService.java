package com.veldevex.androidapp.components.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.veldevex.androidapp.framework.activities.Event;

import de.akquinet.android.androlog.Log;
import de.greenrobot.event.EventBus;

/**
 * Local bound service that stays registered on the default EventBus from onCreate to onDestroy.
 */
public class VeldevexService extends Service {
    private static final String TAG = "VeldevexService";

    // Binder for clients of this service

    /**
     * communication channel between the service and its clients. Since this is a local service
     * (same application on the same device), this is an easy way for the components to send
     * messages to the service. @see {@link #post(com.veldevex.androidapp.framework.activities.Event)}
     */
    private final IBinder veldevexBinder;

    public VeldevexService() {
        super();
        Log.v(TAG, "Constructor");
        veldevexBinder = new VeldevexBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind");
        return veldevexBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");

        // Paired with unregister in onDestroy so the bus drops its reference to a destroyed
        // service.
        EventBus.getDefault().register(this);
        Log.i(TAG, "EventBus Registered");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");

        EventBus.getDefault().unregister(this);
        Log.i(TAG, "EventBus Unregistered");
    }

    /**
     * Receives the events posted on the default EventBus, those sent through
     * {@link #post(Event)} among them. The bus refuses to register a subscriber that has no
     * onEvent method.
     * @param event the event posted
     */
    public void onEvent(Event event) {
        // Base implementation does nothing
    }

    /**
     * Posts an event on the default EventBus.
     * @param event the event to post
     */
    public void post(Event event) {
        // Goes to the default bus, so every registered subscriber receives the event, not only
        // this service.
        EventBus.getDefault().post(event);
    }

    public class VeldevexBinder extends Binder {
        public VeldevexService getService() {
            // Returns the outer instance directly, which only works for clients in the same
            // process.
            return VeldevexService.this;
        }
    }
}
