/*
 * Sets up the app when Android creates it: stores the instance in a static field, caches the
 * device id and OS version in a map, and builds a Retrofit REST service over an HTTPS Apache
 * client. getContext and getRestService return null until onCreate has run. The cache getters fall
 * back to 0 or "" when a key is absent.
 */
package com.veldevex.androidapp.components.application;

import android.app.Application;

import com.google.common.collect.Maps;
import com.veldevex.androidapp.business.VeldevexRestService;
import com.veldevex.androidapp.util.https.HttpsClient;
import com.veldevex.androidapp.util.https.RetrofitRequestInterceptor;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.https.RunnableCallbackHandler;
import com.veldevex.androidapp.util.os.DeviceUtils;

import de.akquinet.android.androlog.Log;

import java.util.Map;

import org.apache.http.client.HttpClient;

import retrofit.RestAdapter;
import retrofit.client.ApacheClient;

public class VeldevexApplication extends Application {
    private static final String TAG = "VeldevexApplication";

    private static VeldevexApplication veldevexApplication; // Handy reference to app context

    /**
     * The system property that points the REST service at another server, such as a test server
     * on this machine.
     */
    public static final String ENDPOINT_PROPERTY = "veldevex.endpoint";

    private Map<String, Object> runtimeConstants;    // Runtime cache of important stuff
    private VeldevexRestService restService;

    public VeldevexApplication() {
        super();

        runtimeConstants = Maps.newHashMap();
    }

	@Override
	public void onCreate() {
		super.onCreate();
        Log.v(TAG, "**** Application Created ****");

		// This is the only assignment, so getContext returns null for any caller that runs before
		// onCreate.
		veldevexApplication = this;   // Set the context!

        initRuntimeConstants();
        initRestService();
	}
	
	public static VeldevexApplication getContext() {
		return veldevexApplication;
	}

    public VeldevexRestService getRestService() {
        return restService;
    }

    /**
     * Hands the service request to a RunnableCallbackHandler.
     * @param runnableCallback the request to run
     */
    public static void callRestService(RunnableCallback runnableCallback) {
        // The handler instance is not kept; constructing it is the only thing done here.
        new RunnableCallbackHandler<>(runnableCallback);
    }

    public int getOsVersion() {
        Object oVersion = runtimeConstants.get("OS_VERSION");
        // The cast unboxes the Integer stored by initRuntimeConstants; an absent key yields 0.
        return oVersion != null ? (int) oVersion : 0;
    }

    public String getCachedDeviceId() {
        Object oDeviceId = runtimeConstants.get("DEVICE_ID");
        return oDeviceId != null ? oDeviceId.toString() : "";
    }

    private void initRestService() {
        // Using HttpClient to support SSL https requests
        RetrofitRequestInterceptor requestInterceptor = new RetrofitRequestInterceptor();
        HttpClient client = HttpsClient.getHttpsClient();
        // The endpoint is read from ENDPOINT_PROPERTY once, with the default URL used when the
        // property is unset, so setting the property after onCreate does not change restService.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(System.getProperty(ENDPOINT_PROPERTY, "https://api.service.example/"))
                .setClient(new ApacheClient(client))
                .setRequestInterceptor(requestInterceptor)
                .build();
        // Retrofit generates the interface implementation, bound to this adapter's endpoint,
        // client and interceptor.
        restService = restAdapter.create(VeldevexRestService.class);
    }

    private void initRuntimeConstants() {
        String deviceId = DeviceUtils.getDeviceId(this);
        int osVersion = DeviceUtils.getOsVersion(this);

        runtimeConstants.put("DEVICE_ID", deviceId);
        // The int is autoboxed to Integer, which getOsVersion casts back.
        runtimeConstants.put("OS_VERSION", osVersion);
    }

    public String getFileRoot() {
        // The trailing slash lets callers append a file name directly, for example root plus
        // getAvatarFilename(42).
        return getFilesDir().getAbsolutePath() + "/";
    }

    public String getAvatarFilename(Integer userId) {
        StringBuilder builder = new StringBuilder();
        builder.append("avatar_");

        // A null userId throws NullPointerException here; 42 gives "avatar_42.jpg".
        builder.append(userId.toString()).append(".jpg");

        return builder.toString();
    }
}
