/*
 * Event carrying one float level, exposed both as a public field and through a getter.
 */
package com.bravebex.common.events;

public class SpeechRmsEvent {
    public final float mRmsdB;

    public SpeechRmsEvent(float rmsdB) {
        mRmsdB = rmsdB;
    }

    public float getRmsdB() {
        return mRmsdB;
    }
}
