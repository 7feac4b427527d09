/*
 * Static wrapper over android.util.Log. The isAvailable switch, off until setAvailable(true),
 * gates the i, d, v and w calls. Every e overload logs regardless of the switch. Overloads that
 * take a Throwable also print its stack trace to standard error, except i.
 */
package com.bravebex.common.utils;

import android.util.Log;

public class HLog {
    private static final String DEFAULT_TAG = "BRAVEBEX";
    /**
     * Static and shared across the whole process, so one setAvailable call affects every caller.
     */
    private static boolean isAvailable = false;

    public static void i(String message) {
        i(DEFAULT_TAG, message);
    }

    public static void i(String tag, String message) {
        if (isAvailable) {
            Log.i(tag, message);
        }
    }

    public static void setAvailable(boolean isAvailable) {
        HLog.isAvailable = isAvailable;
    }

    public static boolean isAvailable() {
        return isAvailable;
    }

    public static void i(String tag, String message, Throwable tr) {
        if (isAvailable) {
            Log.i(tag, message, tr);
        }
    }

    public static void e(String message, Throwable tr) {
        Log.e(DEFAULT_TAG, message, tr);
        tr.printStackTrace();
    }

    public static void e(Throwable tr) {
        // Only the throwable's toString reaches the log; the full trace goes to standard error.
        Log.e(DEFAULT_TAG, tr.toString());
        tr.printStackTrace();
    }

    public static void e(String message) {
        Log.e(DEFAULT_TAG, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
        tr.printStackTrace();
    }

    public static void d(String message) {
        if (isAvailable) {
            Log.d(DEFAULT_TAG, message);
        }
    }

    public static void d(String tag, String message) {
        if (isAvailable) {
            Log.d(tag, message);
        }
    }

    public static void d(String tag, String message, Throwable tr) {
        if (isAvailable) {
            Log.d(tag, message, tr);
            tr.printStackTrace();
        }
    }

    public static void v(String tag, String message) {
        if (isAvailable) {
            Log.v(tag, message);
        }
    }

    public static void v(String tag, String message, Throwable tr) {
        if (isAvailable) {
            Log.v(tag, message, tr);
            tr.printStackTrace();
        }
    }

    public static void w(String message) {
        if (isAvailable) {
            w(DEFAULT_TAG, message);
        }
    }

    public static void w(String tag, String message) {
        if (isAvailable) {
            Log.w(tag, message);
        }
    }

    public static void w(String tag, Throwable tr) {
        if (isAvailable) {
            Log.w(tag, tr);
            tr.printStackTrace();
        }
    }

    public static void w(String tag, String message, Throwable tr) {
        if (isAvailable) {
            Log.w(tag, message, tr);
            tr.printStackTrace();
        }
    }
}
