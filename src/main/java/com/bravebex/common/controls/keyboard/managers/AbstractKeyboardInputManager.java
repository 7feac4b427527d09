/*
 * Keeps typed text in a buffer, applies key presses to it, and exchanges candidate words with a
 * provider over an EventBus. A key click edits the buffer, reports the new text to the listener,
 * then asks the language subclass to post a candidate request. Replies arrive through onEvent,
 * which stores them and forwards them to the listener. Text loaded as history sits before
 * currentInputStart, and only input after it counts as new. The bus registration made in the
 * constructor lasts until dismiss is called.
 */
package com.bravebex.common.controls.keyboard.managers;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.events.CandidatesListEvent;
import com.bravebex.common.fragments.keyboard.CandidatesFragment;
import com.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractKeyboardInputManager implements KeyboardLayoutFragment.OnKeyboardKeyClickListener,
                                                                     CandidatesFragment.CandidateChoiceListener{

    private static final String TAG = AbstractKeyboardInputManager.class.getSimpleName();
    protected StringBuilder inputText;
    protected int currentInputStart;
    protected List<String> candidates;
    protected KeyboardInputManagerListener listener;
    protected EventBus eventBus;

    /**
     * Returns the English manager for 0, the Chinese one for 1, and null for any other id.
     */
    public static AbstractKeyboardInputManager getKeyboardInputManager(KeyboardInputManagerListener listener, int languageId, CharSequence initText, EventBus eventBus) {

        AbstractKeyboardInputManager inputManager = null;

        // 0 - English, 1 - Chinese
        switch (languageId) {

            case 0:

                inputManager = new EnglishKeyboardInputManager(listener, initText, eventBus);

                break;

            case 1:

                inputManager = new ChineseKeyboardInputManager(listener, initText, eventBus);

                break;

        }

        return inputManager;
    }

    /**
     * Registers with the bus first so candidate replies can reach this instance, then loads the
     * initial text as history and pushes an empty candidate list so the listener starts with no
     * suggestions. setHistory can be overridden, and the override runs here before the subclass
     * constructor body.
     */
    public AbstractKeyboardInputManager(KeyboardInputManagerListener listener, CharSequence initText, EventBus eventBus) {

        this.listener = listener;
        this.eventBus = eventBus;
        this.eventBus.register(this);
        setHistory(initText);

        onCandidatesReceive(new ArrayList<String>());
    }

    public final void onEvent(CandidatesListEvent event) {

        onCandidatesReceive(event.candidates);
    }

    /**
     * Reuses the existing builder when there is one, and puts currentInputStart at the end so all
     * of text counts as history; for example "abc" leaves it at 3.
     */
    public void setHistory(CharSequence text) {

            if (inputText != null) {

                inputText.delete(0, inputText.length());
            } else {

                inputText = new StringBuilder();
            }

            inputText.append(text);
            currentInputStart = text.length();
    }

    public String getHistory() {

        return inputText.toString();
    }

    public void notifyLanguageChanged(){

    }

    public void dismiss() {

        eventBus.unregister(this);
    }

    /**
     * Enter ends input and returns before the text notification and candidate request. Any other
     * key is applied, then the listener hears the new text, and candidates are requested only when
     * a listener exists.
     */
    @Override
    public void onKeyClicked(KeyItem key) {

        HLog.d(TAG, "onKeyClicked: " + key.key);

        if(key.key.equals("backspace")) {

            onActionBackspace();
        }
        else if(key.key.equals("enter")){

            onActionEnter();
            return;
        }
        else if(key.key.equals("clear")){

            onActionClear();
        }
        else {

            handleOtherKeys(key);
        }

        changeTextNotify();
        if(listener != null) {

            requestCandidates();
        }
    }

    @Override
    public void onCandidateChoose(int position) {

    }

    /**
     * The list is stored only when there is a listener, so without one candidates keeps its
     * previous value.
     */
    protected void onCandidatesReceive(List<String> candidatesList) {

        if(listener != null) {

            candidates = candidatesList;
            listener.onCandidatesUpdate(candidatesList);
        }
    }

    protected void onActionEnter() {

        if(listener != null) {

            listener.onInputEnd();
        }
    }

    /**
     * Clamping keeps currentInputStart inside the buffer when backspace reaches into history:
     * history "abc" with the start at 3 becomes "ab" with the start at 2.
     */
    protected void onActionBackspace() {

        if(inputText.length() > 0) {

            inputText.deleteCharAt(inputText.length() - 1);
        }
        currentInputStart = Math.min(currentInputStart, inputText.length());
    }

    protected void onActionClear() {

        inputText.delete(0, inputText.length());
        currentInputStart = 0;
    }

    /**
     * Appends the whole key string, which can be longer than one character.
     */
    protected void handleOtherKeys(KeyItem key) {

        inputText.append(key.key);
    }

    protected void changeTextNotify() {

        if(listener != null) {

            listener.onTextChange(inputText.toString());
        }
    }

    /**
     * Subclasses post the request to the bus, and the result comes back later through onEvent.
     */
    protected abstract void requestCandidates();

    public interface KeyboardInputManagerListener {

        public void onTextChange(String newInput);

        public void onInputEnd();

        public void onCandidatesUpdate(List<String> newPossibleWords);
    }
}
