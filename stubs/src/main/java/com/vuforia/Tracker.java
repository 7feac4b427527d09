// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): Tracker, the base of the
// engine's trackers.
package com.vuforia;

public abstract class Tracker {
    Tracker() {
    }

    public abstract boolean start();

    public abstract void stop();
}
