// Stand-in for Chromium's base ThreadUtils (org.chromium.base.ThreadUtils): the UI thread is the
// main looper's thread.
package org.chromium.base;

import android.os.Looper;

public class ThreadUtils {
    private ThreadUtils() {
    }

    /** Asserts (when Java assertions are enabled) that the caller runs on the UI thread. */
    public static void assertOnUiThread() {
        assert Looper.getMainLooper() == Looper.myLooper() : "Must be called on the UI thread.";
    }
}
