// Stand-in for the Baidu speech recognition SDK (com.baidu.voicerecognition.android, a cloud speech
// service that can't be had here): Candidate, one recognised word with its belief score. The
// stand-in recogniser never recognises anything, so it makes no candidates itself; the class is
// here for the callers' types (and for tests that feed results to a listener).
// Written for this project from its callers.
package com.baidu.voicerecognition.android;

public class Candidate {
    private final String word;
    private final int belief;

    public Candidate(String word, int belief) {
        this.word = word;
        this.belief = belief;
    }

    /** The recognised word. */
    public String getWord() {
        return word;
    }

    /** How sure the recogniser is of this word; higher is surer. */
    public int getBelief() {
        return belief;
    }

    @Override
    public String toString() {
        return word + "(" + belief + ")";
    }
}
