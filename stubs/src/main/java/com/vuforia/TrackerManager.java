// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): TrackerManager, which
// creates the one tracker kind this app uses, the ObjectTracker.
package com.vuforia;

public class TrackerManager {
    private static final TrackerManager INSTANCE = new TrackerManager();

    private ObjectTracker objectTracker = null;

    private TrackerManager() {
    }

    public static TrackerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the tracker of that type, or null when the engine is not initialised or the type is
     * not a tracker type.
     */
    public synchronized Tracker initTracker(Type type) {
        if (!Vuforia.isInitialized() || type != ObjectTracker.getClassType()) {
            return null;
        }
        if (objectTracker == null) {
            objectTracker = new ObjectTracker();
        }
        return objectTracker;
    }

    public synchronized boolean deinitTracker(Type type) {
        if (type != ObjectTracker.getClassType() || objectTracker == null) {
            return false;
        }
        objectTracker.stop();
        objectTracker = null;
        return true;
    }
}
