/*
 * Event carrying a final flag that says whether the activity is in the foreground.
 */
package com.bravebex.common.events;

public class ActivityStatusEvent {
    private final boolean mIsForeground;

    public ActivityStatusEvent(boolean isForeground) {
        mIsForeground = isForeground;
    }

    public boolean isForeground() {
        return mIsForeground;
    }
}
