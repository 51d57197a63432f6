/*
 * Static wrappers that pass the tag and the message straight to android.util.Log at the matching
 * level; the private constructor prevents instances.
 */
package com.huawei.authagent.service.utils;

import android.util.Log;

/**
 * Log helper of the authentication agent over android.util.Log.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
