/*
 * Mutable event holding history text, the current input and an int language code as public fields.
 */
package com.bravebex.common.events;

public class CandidatesRequestEvent {
    public String history;
    public String currentInput;
    public int language;

    public CandidatesRequestEvent(String history, String currentInput, int language) {
        this.history = history;
        this.currentInput = currentInput;
        this.language = language;
    }
}
