/*
 * Event pairing an int command code with a text argument; the constructor does not check the code.
 */
package com.bravebex.common.events;

public class BrowserEvent {
    public static final int COMMAND_OPEN_URL = 1;
    public static final int COMMAND_SEARCH = 2;
    public final int command;
    public final String text;

    public BrowserEvent(int command, String text) {
        this.command = command;
        this.text = text;
    }
}
