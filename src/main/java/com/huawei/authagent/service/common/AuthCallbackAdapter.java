/*
 * Holds a single AuthCallbackMethods reference for the whole process; HiCarAuthenticationImpl sets
 * and clears it and checks it for null before each use.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.callback.AuthCallbackMethods;

/**
 * Process-wide holder for the host's callbacks, set on registration and cleared on
 * unregistration.
 */
public class AuthCallbackAdapter {
    private static AuthCallbackAdapter sInstance;
    /**
     * Null until registration and again after unregistration.
     */
    private AuthCallbackMethods mAuthCallbackMethods;

    public static synchronized AuthCallbackAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new AuthCallbackAdapter();
        }
        return sInstance;
    }

    public AuthCallbackMethods getAuthCallbackMethods() {
        return mAuthCallbackMethods;
    }

    public void setAuthCallbackMethods(AuthCallbackMethods authCallbackMethods) {
        mAuthCallbackMethods = authCallbackMethods;
    }
}
