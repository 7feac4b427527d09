/*
 * Hosts an on-screen keyboard made of a candidates strip and a per-language set of key layouts,
 * and routes each key click to a layout-state change, a language-switch callback or a
 * language-specific input manager. Setting a language replaces both the input manager, carrying
 * over its history, and the layouts holder, and resets to the lower-case letters layout. The input
 * manager reports candidates and text changes back through its listener callbacks, and this class
 * forwards them to the candidates strip and to the KeyboardListener. init must run before key
 * clicks or candidate-menu events arrive, because those handlers use keyboardLayouts and
 * candidatesFragment.
 */
package com.bravebex.common.fragments.keyboard;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.keyboard.layouts.AbstractKeyboardLayoutsHolder;
import com.bravebex.common.controls.keyboard.managers.AbstractKeyboardInputManager;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

import de.greenrobot.event.EventBus;

import java.util.List;

public class KeyboardFragment extends FrameLayout implements KeyboardLayoutFragment.OnKeyboardKeyClickListener, AbstractKeyboardInputManager.KeyboardInputManagerListener {

    /**
     * Layout states passed to updateState; getModifiedState maps the three switch keys onto them
     * and returns -1 for any other key.
     */
    public static final int LAYOUT_LETTERS = 0;
    public static final int LAYOUT_CAPITAL_LETTERS = 1;
    public static final int LAYOUT_SYMBOLS = 2;

    private AbstractKeyboardLayoutsHolder keyboardLayouts;

    private final int candidatesHeight = 2;

    private int state = LAYOUT_LETTERS;
    private final int defaultLanguage = 0;
    /**
     * -1 means no language has been chosen yet, and init then applies defaultLanguage; any other
     * value also makes the first setLanguage call differ from it and rebuild.
     */
    private int language = -1;
    private boolean candidatesVisibility = true;

    private KeyboardListener keyboardListener;
    private AbstractKeyboardInputManager inputManager = null;
    private CandidatesFragment candidatesFragment = null;

    private EventBus eventBus;

    public KeyboardFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager, EventBus eventBus) {
        super(sceneManager, resourcesManager, soundManager);
        this.eventBus = eventBus;
    }

    public KeyboardFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        this(sceneManager, resourcesManager, soundManager, EventBus.getDefault());
    }

    /**
     * Sends a synthetic "enter" key straight to the input manager, skipping layout-state handling;
     * setLanguage or init must already have created the manager.
     */
    public void completeInput() {
        inputManager.onKeyClicked(new KeyItem("enter", null));
    }

    public void setLanguage(int language) {
        // An unchanged language does nothing. Otherwise the input manager is replaced first, then
        // the old layouts are detached before the new holder is attached, so two layout sets are
        // not added at once; if getInstance returns null, no layouts are attached.
        if (language != this.language) {
            this.language = language;

            updateInputManager();

            state = LAYOUT_LETTERS;

            if (keyboardLayouts != null) {
                keyboardLayouts.removeLayoutsFromFragment(this);
            }

            keyboardLayouts = AbstractKeyboardLayoutsHolder.getInstance(language, getSceneManager(), getResourcesManager(), getSoundManager());

            if (keyboardLayouts != null) {
                keyboardLayouts.setOnKeyClickListener(this);
                keyboardLayouts.updateState(state);
                keyboardLayouts.addLayoutsToFragment(this);
            }
        }
    }


    public void setKeyboardListener(KeyboardListener listener) {
        this.keyboardListener = listener;
    }

    public void setCandidatesVisibility(boolean visible) {
        // The flag is stored so that init can apply it when the candidates fragment does not exist
        // yet.
        this.candidatesVisibility = visible;
        if(candidatesFragment != null) {
            candidatesFragment.setVisible(visible);
        }
    }

    public void setInputHistory(CharSequence history) {
        if (inputManager != null) {
            inputManager.setHistory(history);
        }
    }

    @Override
    public void init() {
        super.init();

        candidatesFragment = new CandidatesFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        candidatesFragment.setVisible(candidatesVisibility);
        candidatesFragment.setSize(20.0f, 10.0f);
        candidatesFragment.setPosition(-1.0f, -5.2f, 0.0f);
        candidatesFragment.setCandidateHeight(candidatesHeight);
        candidatesFragment.setCandidateChoiceListener(new CandidatesFragment.CandidateChoiceListener() {
            @Override
            public void onCandidateChoose(int candidate) {
                if(inputManager != null) {
                    inputManager.onCandidateChoose(candidate);
                }
            }
        });
        candidatesFragment.setCandidatesMenuListener(new CandidatesFragment.CandidatesMenuListener() {
            @Override
            public void onCandidatesMenuExpanded() {
                // While the candidates menu is expanded the key layouts are hidden; collapsing
                // restores them through updateState rather than setVisible, so the current layout
                // state is shown again.
                keyboardLayouts.setVisible(false);
            }

            @Override
            public void onCandidatesMenuCollapsed() {
                keyboardLayouts.updateState(state);
            }

            @Override
            public void onBackspaceClicked() {
                if(inputManager != null) {
                    inputManager.onKeyClicked(new KeyItem("backspace", null));
                }
            }
        });
        addControl(candidatesFragment);

        // If setLanguage was called before init, the language, input manager and layouts already
        // exist and are kept.
        if(language == -1) {
            setLanguage(defaultLanguage);
        }

        // Reached only when no holder was obtained through setLanguage; a second request is made
        // for the current language.
        if (keyboardLayouts == null)

        {
            keyboardLayouts = AbstractKeyboardLayoutsHolder.getInstance(language, getSceneManager(), getResourcesManager(), getSoundManager());
            keyboardLayouts.setOnKeyClickListener(KeyboardFragment.this);
            keyboardLayouts.updateState(state);
            keyboardLayouts.addLayoutsToFragment(KeyboardFragment.this);
        }
    }

    @Override
    public void onKeyClicked(KeyItem key) {

        // Switch keys change the layout locally and never reach the input manager; for example
        // "switchSymbols" yields 2, so state becomes LAYOUT_SYMBOLS and the holder redraws.
        int new_state = getModifiedState(key);

        if(new_state >= 0) {
            state = new_state;
            keyboardLayouts.updateState(state);
        } else if(key.key.equals("switchLanguage")) {
            if(keyboardListener != null) {
                keyboardListener.onLanguageSwitch();
            }
        } else {
            if(inputManager != null) {
                inputManager.onKeyClicked(key);
            }
        }
    }

    @Override
    public void onInputEnd() {
        if(keyboardListener != null) {
            keyboardListener.onInputEnd();
        }
    }

    @Override
    public void onCandidatesUpdate(List<String> candidates) {
        candidatesFragment.setCandidates(candidates);
    }

    @Override
    public void onTextChange(String text) {
        if (keyboardListener != null) {
            keyboardListener.onTextChange(text);
        }
    }

    @Override
    public void dismiss() {
        // The input manager is released before the base dismiss, which assumes a language has
        // already been set.
        inputManager.dismiss();
        super.dismiss();
    }

    private int getModifiedState(KeyItem key) {
        return key.key.equals("switchCapLetters") ? LAYOUT_CAPITAL_LETTERS :
                key.key.equals("switchLetters") ? LAYOUT_LETTERS :
                        key.key.equals("switchSymbols") ? LAYOUT_SYMBOLS : -1;
    }

    private void updateInputManager() {
        // The outgoing manager is told about the language change and its history is read before it
        // is dismissed, so typed history carries over to the new manager; on the first call
        // history stays empty.
        String history = "";

        if(inputManager != null) {
            inputManager.notifyLanguageChanged();
            history = inputManager.getHistory();
            inputManager.dismiss();
        }
        inputManager = AbstractKeyboardInputManager.getKeyboardInputManager(this, language, history, eventBus);
    }

    //listeners
    public interface KeyboardListener {
        void onInputEnd();
        void onLanguageSwitch();
        void onTextChange(String text);
    }
}
