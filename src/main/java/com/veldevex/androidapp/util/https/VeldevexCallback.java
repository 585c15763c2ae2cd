package com.veldevex.androidapp.util.https;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Wraps a callback and repeats the network call once on a 401 response.
 * 
 * @param <T>
 */
public class VeldevexCallback<T> {
    private Callback callback;
    private Callback wrapperCallback;
    int attempts = 0;

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Override to perform the request with the given callback.
     */
    public void networkCall(Callback callback) {
    }

    /**
     * Use the wrapper callback in the networkCall.
     */
    public void makeCall() {
        // The wrapper is built once and reused, so the repeated call shares the same attempts
        // counter.
        if (wrapperCallback == null) {
            wrapperCallback = new Callback<T>() {
                @Override
                public void success(T t, Response response) {
                    callback.success(t, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    // The repeat calls makeCall again without logging in. It happens only once
                    // because attempts is then 1.
                    if (attempts == 0 && error.getResponse() != null && error.getResponse().getStatus() == 401) {
                        attempts++;
                        makeCall();
                    } else {
                        callback.failure(error);
                    }
                }
            };
        }

        networkCall(wrapperCallback);
    }
}
