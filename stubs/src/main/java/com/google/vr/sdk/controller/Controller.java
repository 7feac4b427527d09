// Stand-in for the Google VR SDK (a renderer and a device): Controller, the Daydream controller.
// No controller is ever connected: it reports the disconnected state and its buttons, touchpad and
// orientation stay at rest.
package com.google.vr.sdk.controller;

import android.graphics.PointF;

public class Controller {
    public boolean clickButtonState = false;
    public boolean appButtonState = false;
    public boolean homeButtonState = false;
    public boolean volumeUpButtonState = false;
    public boolean volumeDownButtonState = false;
    public boolean isTouching = false;
    public final PointF touch = new PointF();
    public final Orientation orientation = new Orientation();

    private EventListener eventListener = null;
    private int connectionState = ConnectionStates.DISCONNECTED;

    Controller() {
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Copies the latest controller state into the public fields. With nothing connected, that
     * state is the resting one they already hold.
     */
    public void update() {
    }

    void reportConnectionState() {
        if (eventListener != null) {
            eventListener.onConnectionStateChanged(connectionState);
        }
    }

    /**
     * Subclassed by the app; each callback does nothing unless overridden.
     */
    public static class EventListener {
        public void onConnectionStateChanged(int state) {
        }

        public void onUpdate() {
        }
    }

    public static final class ConnectionStates {
        public static final int DISCONNECTED = 0;
        public static final int SCANNING = 1;
        public static final int CONNECTING = 2;
        public static final int CONNECTED = 3;

        private ConnectionStates() {
        }

        public static String toString(int state) {
            switch (state) {
                case DISCONNECTED:
                    return "DISCONNECTED";
                case SCANNING:
                    return "SCANNING";
                case CONNECTING:
                    return "CONNECTING";
                case CONNECTED:
                    return "CONNECTED";
                default:
                    return "[UNKNOWN CONNECTION STATE " + state + "]";
            }
        }
    }
}
