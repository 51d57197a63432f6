/*
 * Holds one session key in a lazily created singleton whose creation is synchronized.
 * setSessionKey stores the caller's array reference, and getSessionKey returns that same
 * reference, logging only its length, or null before any key is set.
 */
package com.huawei.authagent.service.common;

import com.huawei.authagent.service.utils.LogUtils;

public class AuthInfoAdapter {
    private static final String TAG = "AuthInfoAdapter ";
    private static AuthInfoAdapter sInstance;
    private byte[] mSessionKeys;

    public static synchronized AuthInfoAdapter getInstance() {
        if (sInstance == null) {
            LogUtils.i(TAG, "init AuthInfoAdapter.");
            sInstance = new AuthInfoAdapter();
        }
        return sInstance;
    }

    /**
     * Get session key
     *
     * @return session key
     */
    public byte[] getSessionKey() {
        if (mSessionKeys != null) {
            LogUtils.i(TAG, "Sessionkey size is : " + mSessionKeys.length);
        }
        return mSessionKeys; // session key
    }

    /**
     * Set session key
     *
     * @param sessionKey session key
     */
    public void setSessionKey(byte[] sessionKey) {
        mSessionKeys = sessionKey;
    }
}
