/*
 * Event carrying a result string plus a final finished flag.
 */
package com.bravebex.common.events;

public class SpeechResultEvent {
    public final String result;
    public final boolean finished;

    public SpeechResultEvent(String result, boolean finished) {
        this.result = result;
        this.finished = finished;
    }
}
