/*
 * Event carrying a list of candidate strings, stored by reference and not copied.
 */
package com.bravebex.common.events;

import java.util.List;

public class CandidatesListEvent {
    public List<String> candidates;

    public CandidatesListEvent(List<String> candidates) {
        this.candidates = candidates;
    }
}
