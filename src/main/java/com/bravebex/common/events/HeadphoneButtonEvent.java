/*
 * Event pairing an action string with an int event code; it has no setters, so both stay as
 * constructed.
 */
package com.bravebex.common.events;

public class HeadphoneButtonEvent {
    private String action;
    private int event;

    public HeadphoneButtonEvent(String action, int event) {
        this.action = action;
        this.event = event;
    }

    public String getAction() {
        return action;
    }

    public int getEvent() {
        return event;
    }

}
