/*
 * Event pairing an int result code with optional text, so that the result constants match the
 * codes.
 */
package com.bravebex.common.events;

public class BrowserResultEvent {
    public static final int RESULT_OPEN_URL = 1;
    public static final int RESULT_INPUT_OPEN = 2;
    public final int command;
    public final String text;

    public BrowserResultEvent(int command, String text) {
        this.command = command;
        this.text = text;
    }
    /**
     * Result without a payload: text is null, so readers must handle null text.
     */
    public BrowserResultEvent(int command) {
        this.command = command;
        text = null;
    }
}
