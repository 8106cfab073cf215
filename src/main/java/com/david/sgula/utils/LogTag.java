package com.david.sgula.utils;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Timer;

/**
 * Controls the logging mechanism of the application
 */
public class LogTag {
    //constants for the logging system.
    public static final String TAG_ERROR = "ERROR OCCURED";
    public static final String TAG_NET_REQUEST = "NET_REQUEST";
    public static final String TAG_NET_RESPONSE = "NET_RESPONSE";
    public static final String TAG_FLOW = "APP FLOW";
    /**
     * Compared against the android.util.Log level constants. Until initLogTag runs it stays 0,
     * which is below Log.VERBOSE, so every level is printed.
     */
    public static int LOG_LEVEL;
    private final static String TAG_DEBUG_TIME = "invite_debug";

    public static final boolean RUN_MEMORY_TRACKER_THREAD = false;
    private static final long MEMORY_TRACKER_PERIOD_MILLIS = 10 * 1000;

    /**
     * Written after "ZLOG:" at the start of every line from concatenateArrayToLogString. Until
     * initLogTag replaces it, it keeps this placeholder.
     */
    private static String VERSION_STR = "000000";
    /**
     * Inits the log tag.
     *
     * @param versionCode the version number
     * @param logLevel    the log level
     */
    public static void initLogTag(long versionCode, int logLevel) {
        // Stored as plain decimal text, e.g. 42 becomes "42".
        VERSION_STR = Long.toString(versionCode);
        LOG_LEVEL = logLevel;
    }

    /**
     * Logs the memory use every MEMORY_TRACKER_PERIOD_MILLIS on a daemon timer thread.
     */
    public static void startMemoTracker() {
        new Timer("MemoryTracker", true).schedule(new MemoryTrackerTask(), 0, MEMORY_TRACKER_PERIOD_MILLIS);
    }

    /**
     * Pretty array string.
     *
     * @param a the array
     * @return the string
     */
    private static String prettyArray(String a[]) {
        // An empty array returns here, so a[last] below is never read with last = -1.
        if (a.length == 0) {
            return "[]";
        }
        StringBuilder b = new StringBuilder("[");
        int last = a.length - 1;
        // The loop stops before the last element so no separator trails it, e.g. {"a", "b"} gives
        // "[a, b]".
        for (int i = 0; i < last; i++) {
            b.append(a[i]);
            b.append(", ");
        }

        return b.append(a[last]).append("]").toString();
    }

    /**
     * Log format.
     *
     * @param fmt  the fmt
     * @param args the args
     * @return the string
     */
    private static String logFormat(final String fmt, final Object... args) {

        //go over the object array and find arrays to convert to string
        for (int i = 0; i < args.length; i++) {
            // The conversion writes back into args. An array passed directly as the varargs argument
            // is therefore changed for the caller as well.
            if (args[i] instanceof String[]) {
                args[i] = prettyArray((String[]) args[i]);
            }
        }

        // A format string that does not match its arguments does not throw out of the logging
        // call. The raw format string is logged instead.
        try {
            // Each line starts with the calling thread's id, e.g. "[1] message".
            return "[" + Thread.currentThread().getId() + "] " + String.format(fmt, args);
        } catch (Exception e) {

            return "Format ERROR: " + fmt + " " +
                    Arrays.toString(args);
        }
    }

    /**
     * Verbose.
     *
     * @param tag          the tag
     * @param stringFormat the string format
     * @param objects      the objects
     */
    public static void verbose(final String tag, final String stringFormat,
                               final Object... objects) {

        // Formatting runs before v() checks LOG_LEVEL, so it costs the same even when the line is
        // filtered out.
        v(tag, logFormat(stringFormat, objects));
    }

    /**
     * Debug.
     *
     * @param tag          the tag
     * @param stringFormat the string format
     * @param objects      the objects
     */
    public static void debug(final String tag, final String stringFormat,
                             final Object... objects) {
        d(tag, logFormat(stringFormat, objects));
    }

    /**
     * Info.
     *
     * @param tag          the tag
     * @param stringFormat the string format
     * @param objects      the objects
     */
    public static void info(final String tag, final String stringFormat,
                            final Object... objects) {
        i(tag, logFormat(stringFormat, objects));
    }

    /**
     * Warn.
     *
     * @param tag          the tag
     * @param stringFormat the string format
     * @param objects      the objects
     */
    public static void warn(final String tag, final String stringFormat,
                            final Object... objects) {
        w(tag, logFormat(stringFormat, objects));
    }

    /**
     * Error.
     *
     * @param tag          the tag
     * @param stringFormat the string format
     * @param objects      the objects
     */
    public static void error(final String tag, final String stringFormat,
                             final Object... objects) {
        e(tag, logFormat(stringFormat, objects));
    }

    /**
     * Items are joined with single spaces after the version, e.g. version 42 and items {"a", 5}
     * give "ZLOG:42 [a 5]". An empty array gives "[]" with no prefix.
     */
    private static String concatenateArrayToLogString(final Object[] items) {
        if (items.length == 0) {
            return "[]";
        }
        StringBuilder b = new StringBuilder("ZLOG:");

        b.append(VERSION_STR);
        b.append(" [");
        int last = items.length - 1;
        for (int i = 0; i < last; i++) {
            b.append(items[i]);
            b.append(" ");
        }

        return b.append(items[last]).append("]").toString();
    }

    /**
     * V.
     *
     * @param tag                the tag
     * @param additionalMsgItems the additional msg items
     */
    public static void v(final String tag, final Object... additionalMsgItems) {
        // A line is printed when LOG_LEVEL is at or below the call's level, so raising LOG_LEVEL
        // silences more calls. d, i, w and e follow the same rule.
        if (LOG_LEVEL <= Log.VERBOSE) {
            Log.v(tag, concatenateArrayToLogString(additionalMsgItems));
        }
    }

    /**
     * D.
     *
     * @param tag                the tag
     * @param additionalMsgItems the additional msg items
     */
    public static void d(final String tag, final Object... additionalMsgItems) {
        if (LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, concatenateArrayToLogString(additionalMsgItems));
        }
    }

    /**
     * I.
     *
     * @param tag                the tag
     * @param additionalMsgItems the additional msg items
     */
    public static void i(final String tag, final Object... additionalMsgItems) {
        if (LOG_LEVEL <= Log.INFO) {
            Log.i(tag, concatenateArrayToLogString(additionalMsgItems));
        }
    }

    /**
     * W.
     *
     * @param tag                the tag
     * @param additionalMsgItems the additional msg items
     */
    public static void w(final String tag, final Object... additionalMsgItems) {
        if (LOG_LEVEL <= Log.WARN) {
            Log.w(tag, concatenateArrayToLogString(additionalMsgItems));
        }
    }

    /**
     * E.
     *
     * @param tag                the tag
     * @param additionalMsgItems the additional msg items
     */
    public static void e(final String tag, final Object... additionalMsgItems) {
        if (LOG_LEVEL <= Log.ERROR) {
            Log.e(tag, concatenateArrayToLogString(additionalMsgItems));
        }
    }

    /**
     * Same test as v..e, written the other way round: the level passes when it is at or above
     * LOG_LEVEL.
     */
    public static boolean isLoggable(int level) {
        return level >= LOG_LEVEL;
    }

    private static long sTime = 0;

    /**
     * The first call starts the clock. Every call reports milliseconds elapsed since that first
     * call, so the first one reports 0.
     */
    public static void printDebugTime(String msg) {
        if (sTime == 0) {
            sTime = System.currentTimeMillis();
        }

        // The items are space-joined, so the output reads "[msg ,time:  N]", with two spaces
        // before N.
        i(TAG_DEBUG_TIME, msg, ",time: ", System.currentTimeMillis() - sTime);
    }


    /**
     * Dump cursor.
     *
     * @param cursor the cursor
     */
    public static void dumpCursor(final Cursor cursor) {
        if (LOG_LEVEL <= Log.VERBOSE) {
            // the dump is controlled by bit verbose
            DatabaseUtils.dumpCursor(cursor);
        }
    }
}
