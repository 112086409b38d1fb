/*
 * Static wrappers over android.util.Log, one per level. log and i forward to info, and e forwards
 * to error. Every method passes the message through String.valueOf, so a null message is logged as
 * "null".
 */
package com.tencent.qpaint.util;

import android.util.Log;

/**
 * The app's log lines, written to the system log under the caller's tag.
 */
public class Logger {

    public static void log(String tag, String msg) {
        info(tag, msg);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void info(String tag, String msg) {
        // Log.i throws on a null message, which e.getMessage() can give.
        Log.i(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Log.e appends the throwable's stack trace after the message.
     */
    public static void exception(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }
}
