package com.clockbyte.vkgroupwatcher.common;

import android.util.Log;

import java.text.MessageFormat;

/**
 * The app's logging over android.util.Log. A null message is logged as an empty one.
 */
public final class CbLog {

    private CbLog() {
    }

    private static String text(String msg) {
        return msg != null ? msg : "";
    }

    public static void d(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    /**
     * The pattern is a MessageFormat pattern, e.g. "found {0} of {1}".
     */
    public static void dformat(String tag, String pattern, Object... args) {
        Log.d(tag, MessageFormat.format(text(pattern), args));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, text(msg), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, text(msg), tr);
    }
}
