// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): TrackableResult, one
// found target in a frame: which target, and its pose relative to the camera.
package com.vuforia;

public class TrackableResult {
    private final Trackable trackable;
    private final Matrix34F pose;

    TrackableResult(Trackable trackable, Matrix34F pose) {
        this.trackable = trackable;
        this.pose = pose;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    /**
     * The 3x4 pose, rows of [rotation | translation].
     */
    public Matrix34F getPose() {
        return pose;
    }
}
