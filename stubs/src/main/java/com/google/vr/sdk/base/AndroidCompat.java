// Stand-in for the Google VR SDK (a renderer and a device): AndroidCompat, the helper that turns on
// the platform's sustained performance mode.
package com.google.vr.sdk.base;

import android.app.Activity;
import android.os.Build;

public class AndroidCompat {
    private AndroidCompat() {
    }

    /**
     * Uses the window's sustained performance mode where the platform has it (API 24 and up).
     * Returns whether it could be set.
     */
    public static boolean setSustainedPerformanceMode(Activity activity, boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        activity.getWindow().setSustainedPerformanceMode(enabled);
        return true;
    }
}
