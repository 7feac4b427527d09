/*
 * Event carrying one final enabled flag.
 */
package com.bravebex.common.events;

public class MagnetEnablingEvent {
    private final boolean enabled;

    /**
     * The Boolean argument is unboxed here, so passing null throws NullPointerException.
     */
    public MagnetEnablingEvent(Boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
