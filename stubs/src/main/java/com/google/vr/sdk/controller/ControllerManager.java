// Stand-in for the Google VR SDK (a renderer and a device): ControllerManager, the link to the
// Daydream controller service. It starts and stops, and on start its controller reports that it is
// disconnected; no controller ever connects.
package com.google.vr.sdk.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ControllerManager {
    /**
     * Implemented by the app. The service's status never changes and nothing recenters, so the
     * stand-in never calls it.
     */
    public interface EventListener {
        void onApiStatusChanged(int status);

        void onRecentered();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Controller controller = new Controller();
    private boolean started = false;

    private final Runnable reportConnectionState = new Runnable() {
        @Override
        public void run() {
            if (started) {
                controller.reportConnectionState();
            }
        }
    };

    public ControllerManager(Context context, EventListener listener) {
    }

    public Controller getController() {
        return controller;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(reportConnectionState);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(reportConnectionState);
    }
}
