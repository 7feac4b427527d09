/*
 * Event reporting whether a controller is available; the flag is fixed at construction.
 */
package com.bravebex.common.events;

public class ControllerEvent {
    final boolean available;

    public ControllerEvent(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }
}
