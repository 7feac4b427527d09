/*
 * Sends all text typed after the history as the request's first field, with empty pinyin and a
 * last argument of 0. Everything else, including the empty candidate-choice handler, comes from
 * the base class.
 */
package com.bravebex.common.controls.keyboard.managers;

import com.bravebex.common.events.CandidatesRequestEvent;

import de.greenrobot.event.EventBus;

public class EnglishKeyboardInputManager extends AbstractKeyboardInputManager {

    private static final String TAG = EnglishKeyboardInputManager.class.getSimpleName();

    public EnglishKeyboardInputManager(KeyboardInputManagerListener listener, CharSequence initText, EventBus eventBus) {

        super(listener, initText, eventBus);
    }

    @Override
    protected void requestCandidates() {

        eventBus.post(new CandidatesRequestEvent(inputText.substring(currentInputStart), "", 0));
    }
}
