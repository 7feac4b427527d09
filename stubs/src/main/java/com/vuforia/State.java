// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): State, what the engine
// saw in one camera frame. No target is ever found, so it holds no trackable results.
package com.vuforia;

public class State {
    private final TrackableResult[] trackableResults = new TrackableResult[0];

    State() {
    }

    public int getNumTrackableResults() {
        return trackableResults.length;
    }

    public TrackableResult getTrackableResult(int index) {
        return trackableResults[index];
    }
}
