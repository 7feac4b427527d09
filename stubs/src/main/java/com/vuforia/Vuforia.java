// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): Vuforia, the engine's
// entry points. It initialises once it has been given a licence key; the camera then delivers
// frames in which no target is ever found.
package com.vuforia;

import android.app.Activity;
import android.text.TextUtils;

public class Vuforia {
    /** Init flag: render with OpenGL ES 2.0. */
    public static final int GL_20 = 1;

    private static volatile Activity activity = null;
    private static volatile String licenseKey = null;
    private static volatile boolean initialized = false;
    private static volatile UpdateCallbackInterface updateCallback = null;

    private Vuforia() {
    }

    public static void setInitParameters(Activity activity, int flags, String licenseKey) {
        Vuforia.activity = activity;
        Vuforia.licenseKey = licenseKey;
    }

    /**
     * One initialisation step. Returns the progress, 100 once done, or a negative code on failure:
     * -1 when setInitParameters was not called or gave no licence key.
     */
    public static int init() {
        if (activity == null || TextUtils.isEmpty(licenseKey)) {
            return -1;
        }
        initialized = true;
        return 100;
    }

    public static void deinit() {
        initialized = false;
        updateCallback = null;
    }

    /**
     * The callback gets the State of every camera frame; null removes it.
     */
    public static void registerCallback(UpdateCallbackInterface callback) {
        updateCallback = callback;
    }

    static boolean isInitialized() {
        return initialized;
    }

    static Activity getActivity() {
        return activity;
    }

    static void onCameraFrame() {
        final UpdateCallbackInterface callback = updateCallback;
        if (initialized && callback != null) {
            callback.Vuforia_onUpdate(new State());
        }
    }
}
