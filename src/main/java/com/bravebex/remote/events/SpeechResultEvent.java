/*
 * Holds a piece of recognized speech text and a flag telling whether recognition has finished.
 */
package com.bravebex.remote.events;

public class SpeechResultEvent {
    protected final boolean finished;
    protected final String text;

    public SpeechResultEvent(boolean finished, String text) {
        this.finished = finished;
        this.text = text;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public String getText() {
        return this.text;
    }
}
