/*
 * Reads the user agent and stored session token from the SessionManager singleton on every
 * request, so a new login takes effect on the next call.
 */
package com.veldevex.androidapp.util.https;

import com.veldevex.androidapp.util.os.SessionManager;

import retrofit.RequestInterceptor;

/**
 * Adds the user agent and the session cookie to every request.
 */
public class RetrofitRequestInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestFacade request) {
        SessionManager sm = SessionManager.getInstance();
        String userAgent = sm.getUserAgent();
        // An absent token becomes the empty string, so no cookie header is sent.
        String token = sm.getSessionId().or("");

        request.addHeader("User-Agent", userAgent);

        if (!token.isEmpty()) {
            request.addHeader("Cookie", "JSESSIONID=" + token);
        }
    }
}
