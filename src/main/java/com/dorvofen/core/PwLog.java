package com.dorvofen.core;

import android.util.Log;

/**
 * The SDK's log, written through {@link android.util.Log}. The levels from the least to the most
 * verbose are e, w, i, d, v and p; p lines are written (at VERBOSE) only in a debug build of the
 * SDK, see {@link Config#DEBUG}. A null message is logged as "null".
 */
public final class PwLog {

    private PwLog() {
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, String.valueOf(msg), tr);
    }

    /**
     * The check runs inside the call, so callers still build the message string even when DEBUG is
     * false.
     */
    public static void p(String tag, String msg) {
        if (Config.DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void p(String tag, String msg, Throwable tr) {
        if (Config.DEBUG) {
            Log.v(tag, String.valueOf(msg), tr);
        }
    }
}
