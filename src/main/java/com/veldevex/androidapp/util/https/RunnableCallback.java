package com.veldevex.androidapp.util.https;

import retrofit.Callback;

/**
 * Implementations act as the final callback and also issue the request itself.
 */
public interface RunnableCallback<T> extends Callback<T> {

    /**
     * Performs the request, reporting the result to the given callback
     */
    void makeCall(Callback<T> callback);
}
