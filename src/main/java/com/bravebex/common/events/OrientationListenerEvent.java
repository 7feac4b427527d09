/*
 * Event carrying one public final isEnable flag.
 */
package com.bravebex.common.events;

public class OrientationListenerEvent {
    public final boolean isEnable;
    public OrientationListenerEvent(boolean isEnable) {
        this.isEnable = isEnable;
    }
}
