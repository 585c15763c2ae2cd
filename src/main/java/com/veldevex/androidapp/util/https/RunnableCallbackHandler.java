/*
 * The constructor sends the request at once and routes its results through a wrapper callback. On
 * the first 401, the wrapper logs in through the REST service and stores the new session. It then
 * issues the same call again with the same wrapper. The attempts counter is shared by both passes,
 * so the second pass hands any failure, including another 401, straight to the caller.
 */
package com.veldevex.androidapp.util.https;

import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.os.SessionManager;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Runs the call of the given RunnableCallback; on a first 401 response it logs in
 * again with the saved credentials and repeats the call once.
 */
public class RunnableCallbackHandler<T> {
    private final RunnableCallback<T> mRunnableCallback;
    private final Callback<T> wrapperCallback;
    private Callback<LoginSuccessDto> loginCallback;
    private int attempts = 0;
    private RetrofitError originalError;

    public RunnableCallbackHandler(final RunnableCallback runnableCallback) {
        mRunnableCallback = runnableCallback;

        wrapperCallback = new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                mRunnableCallback.success(t, response);
            }

            @Override
            public void failure(RetrofitError error) {
                // Only the first failure is kept, so if the login fails the caller gets the error
                // from its own request, not the login error.
                if (attempts == 0) {
                    originalError = error;
                }

                if (attempts == 0 && error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    attempts++;
                    doLogin();
                } else {
                    mRunnableCallback.failure(error);
                }
            }
        };

        // Sending happens in the constructor, so creating a handler already starts the request.
        mRunnableCallback.makeCall(wrapperCallback);
    }

    private void doLogin() {
        LoginDto loginDto = SessionManager.getInstance().getSavedUserLoginDto();
        loginCallback = new Callback<LoginSuccessDto>() {
            @Override
            public void success(LoginSuccessDto loginSuccessDto, Response response) {
                SessionManager sm = SessionManager.getInstance();
                // The stored session token is replaced before the call is repeated.
                sm.createLoginSession(loginSuccessDto);

                mRunnableCallback.makeCall(wrapperCallback);
            }

            @Override
            public void failure(RetrofitError error) {
                mRunnableCallback.failure(originalError);
            }
        };

        VeldevexApplication.getContext().getRestService().login(loginDto, loginCallback);
    }
}
