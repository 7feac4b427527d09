// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): CameraDevice, the camera.
// Once started it delivers a frame about every 33 ms on the main looper until it is stopped. Its
// frames never show a target.
package com.vuforia;

import android.os.Handler;
import android.os.Looper;

public class CameraDevice {
    private static final long FRAME_INTERVAL_MS = 33;
    private static final CameraDevice INSTANCE = new CameraDevice();

    private Handler handler = null;
    private boolean opened = false;
    private boolean started = false;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (started) {
                Vuforia.onCameraFrame();
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the camera in the given direction. Fails unless the engine is initialised and the
     * camera is closed.
     */
    public boolean init(int camera) {
        if (!Vuforia.isInitialized() || opened) {
            return false;
        }
        opened = true;
        return true;
    }

    public boolean start() {
        if (!opened || started) {
            return false;
        }
        started = true;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(frame, FRAME_INTERVAL_MS);
        return true;
    }

    public boolean stop() {
        if (!started) {
            return false;
        }
        started = false;
        handler.removeCallbacks(frame);
        return true;
    }

    public boolean deinit() {
        if (!opened) {
            return false;
        }
        stop();
        opened = false;
        return true;
    }
}
