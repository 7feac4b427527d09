/*
 * Relays controller connection changes to an EventBus as sticky ControllerEvent posts, and
 * forwards recenter requests to the scene and the head tracker. The constructor posts an
 * unavailable event at once, so subscribers see a state before any controller connects. Later
 * posts happen only when availability flips.
 */
package com.bravebex.common.framework;

import com.bravebex.common.events.ControllerEvent;
import com.bravebex.common.utils.HLog;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

import de.greenrobot.event.EventBus;

class ControllerEventsManager extends Controller.EventListener implements ControllerManager.EventListener {
    private static final String TAG = ControllerEventsManager.class.getSimpleName();

    private final SceneManager sceneManager;
    private final GvrView gvrView;
    private EventBus eventBus = EventBus.getDefault();
    private boolean controllerAvailable = false;

    private Controller controller = null;

    ControllerEventsManager(final SceneManager sceneManager, final GvrView gvrView) {
        this.sceneManager = sceneManager;
        this.gvrView = gvrView;

        eventBus.postSticky(new ControllerEvent(false));
    }

    @Override
    public void onApiStatusChanged(int status) {

    }

    @Override
    public void onConnectionStateChanged(int state) {
        // Without a scene manager the event is ignored and availability stays false.
        if (sceneManager == null) {
            return;
        }

        // 3 is the "connected" connection state
        boolean isAvailable = state == Controller.ConnectionStates.CONNECTED;

        // Posting only on a flip keeps repeated state callbacks from flooding subscribers. Sticky
        // posting lets late subscribers read the latest state.
        if (controllerAvailable != isAvailable) {
            controllerAvailable = isAvailable;
            eventBus.postSticky(new ControllerEvent(controllerAvailable));

            HLog.d(TAG, "onConnectionStateChanged: " + Controller.ConnectionStates.toString(state));
        }
    }

    public boolean isControllerAvailable() {
        return controllerAvailable;
    }

    @Override
    public void onRecentered() {
        if (sceneManager == null) {
            return;
        }

        HLog.d(TAG, "onRecentered");

        sceneManager.onRecentered();
        gvrView.recenterHeadTracker();
    }

    @Override
    public void onUpdate() {
        if (controller != null) {
            // Pulls fresh state into the controller. This does nothing until setController has
            // been called.
            controller.update();
        }
    }

    public Controller getController() {
        return controller;
    }

    void setController(Controller controller) {
        this.controller = controller;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void setEventBus(EventBus eventBus) {
        // Only later posts go to the new bus; the initial unavailable event was already posted to
        // the default bus in the constructor.
        this.eventBus = eventBus;
    }
}
