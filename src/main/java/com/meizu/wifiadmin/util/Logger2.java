/*
 * Thin wrapper over android.util.Log that writes every message under the single tag "WifiAdmin".
 * It prefixes each message with the caller-supplied class name and " : ", and logs nothing when
 * enabled is false.
 */
package com.meizu.wifiadmin.util;

import android.util.Log;

public class Logger2 {
    private static final String TAG = "WifiAdmin";
    /**
     * Private and never changed in this class, so every call logs.
     */
    private static boolean enabled = true;

    public static void info(String className, String content) {
        if (enabled) {
            Log.i(TAG, className + " : " + content);
        }
    }

    public static void verbose(String className, String content) {
        if (enabled) {
            Log.v(TAG, className + " : " + content);
        }
    }

    public static void debug(String className, String content) {
        if (enabled) {
            Log.d(TAG, className + " : " + content);
        }
    }

    public static void warn(String className, String content) {
        if (enabled) {
            Log.w(TAG, className + " : " + content);
        }
    }

    public static void error(String className, String content) {
        if (enabled) {
            Log.e(TAG, className + " : " + content);
        }
    }

    /**
     * Same format as error, with the throwable's stack trace appended by Log.e.
     */
    public static void errorWithThrowable(String className, String content, Throwable tr) {
        if (enabled) {
            Log.e(TAG, className + " : " + content, tr);
        }
    }
}
