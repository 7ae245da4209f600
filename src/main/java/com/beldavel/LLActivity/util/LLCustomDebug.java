package com.beldavel.LLActivity.util;

import android.util.Log;

public class LLCustomDebug {
    /**
     * The prefix is added to each tag, so tag "HttpTask" logs as "beldavel.HttpTask".
     */
    private static final String TAG_PREFIX = "beldavel.";
    /**
     * Off by default, so nothing is logged until setEnable(true).
     */
    private static boolean isEnable;

    /**
     * Enable logDebug.
     *
     * @param use the state value is true, then all logDebug messages are visible.
     */
    public static void setEnable(boolean use) {
        isEnable = use;
    }

    /**
     * It can be write debug message in logcat, if state is enable.
     *
     * @param tag must be non-null, the tag parameter is used to identify the source
     *            of a log message. It usually identifies the class or
     *            activity where the log call occurs.
     * @param msg  must be non-null, the msg parameter is the object to log.
     */
    public static void logDebug(String tag, String msg) {
        if (isEnable) { Log.d(TAG_PREFIX.concat(tag), msg);}
    }
}
