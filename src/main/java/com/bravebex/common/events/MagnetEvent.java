/*
 * Event carrying an int duration, which is 50 when none is given.
 */
package com.bravebex.common.events;

public class MagnetEvent {
    final int duration;

    public MagnetEvent() {
        duration = 50;
    }

    public MagnetEvent(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
