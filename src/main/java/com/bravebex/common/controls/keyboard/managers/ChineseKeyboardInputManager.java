/*
 * Adds Chinese pinyin input to the base manager. The buffer holds history, then committed
 * characters, then the pinyin still being typed, split at currentInputStart and pinyinInputStart.
 * Letters extend the pinyin. Choosing a candidate replaces the pinyin and commits it, and Enter or
 * a non-letter commits the first candidate by default. Each request sends a short slice of
 * committed text as context, together with the pending pinyin.
 */
package com.bravebex.common.controls.keyboard.managers;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.events.CandidatesRequestEvent;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ChineseKeyboardInputManager extends AbstractKeyboardInputManager{

    private static final String TAG = ChineseKeyboardInputManager.class.getSimpleName();

    /**
     * Caps on what a request carries: at most 5 characters of committed context and 15 of pinyin.
     */
    protected int MAX_HISTORY_LENGTH = 5;
    protected int MAX_PINYIN_LENGTH = 15;
    /**
     * Start of the pending pinyin. It has no initializer, so the value setHistory assigns during
     * the superclass constructor is kept.
     */
    protected int pinyinInputStart;

    public ChineseKeyboardInputManager(KeyboardInputManagerListener listener, CharSequence initText, EventBus eventBus) {

        super(listener, initText, eventBus);
    }

    @Override
    public void setHistory(CharSequence text) {

        super.setHistory(text);
        pinyinInputStart = text.length();
    }

    @Override
    protected void onActionEnter() {

        // Commits the first candidate before the listener hears that input has ended.
        defaultChooseCandidate();
        super.onActionEnter();
    }

    @Override
    protected void onActionBackspace() {

        super.onActionBackspace();
        // Moves the pinyin start back when backspace erases committed text.
        pinyinInputStart = Math.min(pinyinInputStart, inputText.length());
    }

    @Override
    protected void onActionClear() {

        super.onActionClear();
        pinyinInputStart = 0;
    }

    @Override
    public void notifyLanguageChanged(){

        // Drops only the pending pinyin; committed text stays.
        if(inputText.length() > 0) {

            inputText.delete(pinyinInputStart, inputText.length());
        }
        super.notifyLanguageChanged();
    }

    @Override
    protected void handleOtherKeys(KeyItem key) {

        char symbol = key.key.charAt(0);

        // A non-letter ends the pinyin. The first candidate replaces the pinyin and moves
        // pinyinInputStart to its end, then pinyinInputStart moves past the symbol appended below,
        // committing it and any pinyin left without a candidate. For
        // example, pending "ni" with candidate "你" and key '.' gives "你." with nothing pending.
        if(!Character.isLetter(symbol)) {

            defaultChooseCandidate();
            pinyinInputStart = inputText.length() + 1;
        }

        HLog.d(TAG, "add character " + symbol);

        inputText.append(symbol);

        // A comma is followed by a space, and the boundary moves past the space as well, so both
        // are committed.
        if (symbol == ',')  {

            inputText.append(' ');
            pinyinInputStart++;
        }
    }

    @Override
    protected void requestCandidates() {

        String historyStr;

        // Example: currentInputStart 0, pinyinInputStart 8 and length 10 give history from 3 to 8
        // and the two pinyin characters from 8.
        if(pinyinInputStart - currentInputStart > MAX_HISTORY_LENGTH) {

            historyStr = inputText.substring(pinyinInputStart - MAX_HISTORY_LENGTH, pinyinInputStart);
        }
        else {

            historyStr = inputText.substring(currentInputStart, pinyinInputStart);
        }

        String pinyinStr;

        if(inputText.length() - pinyinInputStart > MAX_PINYIN_LENGTH) {

            pinyinStr = inputText.substring(pinyinInputStart, pinyinInputStart + MAX_PINYIN_LENGTH);
        }
        else {

            pinyinStr = inputText.substring(pinyinInputStart);
        }

        // The last argument is 1 here and 0 in the English manager.
        eventBus.post(new CandidatesRequestEvent(historyStr, pinyinStr, 1));
    }


    @Override
    public void onCandidateChoose(int position) {

        super.onCandidateChoose(position);
        if(candidates != null) {

            if (candidates.size() > position) {

                String chosenCandidate = candidates.get(position);

                // The chosen word replaces the pinyin and the boundary moves past it, so the
                // follow-up request carries an empty pinyin string and only context.
                inputText.delete(pinyinInputStart, inputText.length());
                inputText.append(chosenCandidate);
                pinyinInputStart += chosenCandidate.length();
                changeTextNotify();
                requestCandidates();
            }
            else {

                // A position past the end is only logged.
                HLog.e(TAG, new IndexOutOfBoundsException("click on non-existen candidate"));
            }
        }
        else {

            // A null list is logged and replaced with an empty one.
            HLog.e(TAG, new NullPointerException("click on candidate when list is empty"));
            onCandidatesReceive(new ArrayList<String>());
        }
    }

    private void defaultChooseCandidate() {

        // Commits only when pinyin is pending and the list has entries.
        if (pinyinInputStart != inputText.length() && !candidates.isEmpty()) {

            onCandidateChoose(0);
        }
    }
}
