/*
 * Hosts a keyboard fragment, a speech-recognition fragment and a language-selection fragment in
 * one frame, with overlapping keyboard and microphone buttons to switch between input methods. A
 * sticky UserInputConfigurationEvent from the EventBus sets the language and default input method,
 * and init must run first, because most setters act only once the fragments exist. Text from
 * either fragment goes through setText into the text field and on to the UserInputListener. Which
 * child is visible follows inputMethod and is set by the show* methods.
 */
package com.bravebex.common.controls.keyboard;

import android.speech.SpeechRecognizer;

import com.bravebex.common.R;
import com.bravebex.common.components.InputLanguageDescriptor;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.events.SpeechCommandEvent;
import com.bravebex.common.events.SpeechResultEvent;
import com.bravebex.common.events.UserInputConfigurationEvent;
import com.bravebex.common.fragments.SpeechRecognitionFragment;
import com.bravebex.common.fragments.keyboard.KeyboardFragment;
import com.bravebex.common.fragments.keyboard.KeyboardLanguageSelectionFragment;
import com.bravebex.common.fragments.keyboard.LanguageProvider;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

public class UserInputControl extends FrameLayout implements LanguageProvider {
    public static final int INPUT_METHOD_KEYBOARD = 0;
    public static final int INPUT_METHOD_SPEECH_RECOGNITION = 1;

    public static final int INPUT_METHOD_UNKNOWN = -1;

    private final EventBus eventBus;
    private final boolean isSpeechRecognitionAvailableOnDevice;

    /**
     * Starts at -1, so the first setLanguage call after init always counts as a change.
     */
    private int language = -1;

    /**
     * Starts as unknown, so the first setInputMethod call always differs and runs its setup.
     */
    private int inputMethod = INPUT_METHOD_UNKNOWN;
    private int speechInputProp = SpeechCommandEvent.PROP_UNKNOWN;

    /**
     * Both switch buttons use this spot and size, so they overlap and only one is shown at a time;
     * the label sits half a button-size below.
     */
    private float switchButtonX = 11.0f;
    private float switchButtonY = 7.0f;
    private float switchButtonSize = 3.5f;

    /**
     * Set at the end of init; setLanguage is ignored before then because the keyboard fragment
     * does not exist yet.
     */
    private boolean isInitialized = false;

    private boolean startSpeechRecognitionAutomatically = false;
    private boolean isCompleteButtonOnVoiceInputVisible = true;

    private UserInputListener userInputListener = null;

    private String text = "";
    private String completeButtonText = "Submit";

    private ButtonControl keyboardButton;
    private ButtonControl microphoneButton;

    private KeyboardFragment keyboardFragment = null;
    private SpeechRecognitionFragment speechRecognitionFragment = null;
    private KeyboardLanguageSelectionFragment languageSelectionFragment = null;
    private TextboxControl switchInputMethotLabel;

    private UserInputConfigurationEvent configuration = null;

    private SpeechRecognitionFragment.ShowPermissionsListener showPermissionsListener = null;



    public UserInputControl(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        this(sceneManager, resourcesManager, soundManager, EventBus.getDefault());
    }

    public UserInputControl(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager, EventBus eventBus) {
        super(sceneManager, resourcesManager, soundManager);

        this.eventBus = eventBus;

        // Checked once at construction; isAvailableVoiceInput combines it with the per-language
        // configuration.
        this.isSpeechRecognitionAvailableOnDevice = SpeechRecognizer.isRecognitionAvailable(resourcesManager.getContext());
    }

    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    /**
     * Kept so init can pass it to the speech fragment it creates, and forwarded at once if that
     * fragment already exists.
     */
    public void setShowPermissionsListener(SpeechRecognitionFragment.ShowPermissionsListener showPermissionsListener) {
        this.showPermissionsListener = showPermissionsListener;
        if (speechRecognitionFragment != null) {
            speechRecognitionFragment.setShowPermissionsListener(showPermissionsListener);
        }
    }

    /**
     * Must run after init, since it calls into the fragments. The language is set first because
     * isAvailableVoiceInput reads it, and the visibility is refreshed explicitly because
     * setInputMethod does that only when the method changes.
     */
    public void onEvent(UserInputConfigurationEvent event) {
        this.configuration = event;

        setLanguage(configuration.defaultInputLanguage);
        setInputMethod(isAvailableVoiceInput() ? configuration.defaultInputMethod : INPUT_METHOD_KEYBOARD);
        updateInputMethodFragmentVisibility();
    }

    /**
     * Requires init; with the unknown method nothing happens.
     */
    public void completeInput() {
        switch (inputMethod) {
            case INPUT_METHOD_KEYBOARD:
                keyboardFragment.completeInput();
                break;
            case INPUT_METHOD_SPEECH_RECOGNITION:
                speechRecognitionFragment.completeInput();
                break;
        }
    }

    /**
     * Ignored before init or when the language is unchanged. Word candidates are shown only when
     * the language equals 1.
     */
    public void setLanguage(int language) {
        if (isInitialized && this.language != language) {
            this.language = language;
            keyboardFragment.setLanguage(language);
            keyboardFragment.setCandidatesVisibility(language == 1);

            if (inputMethod == INPUT_METHOD_SPEECH_RECOGNITION) {
                // The recognizer is released and rebuilt after the language field has changed, and
                // is restarted only when automatic start is enabled.
                restartSpeechRecognition();

            }
            if (languageSelectionFragment != null) {
                languageSelectionFragment.invalidate();
            }

        }
    }

    /**
     * The listener receives an empty string, and the keyboard's history is reset to it.
     */
    public void clearInput() {
        setText("");
        keyboardFragment.setInputHistory(text);
    }

    /**
     * Has no effect before init, because the selection fragment is created there.
     */
    public void setInputLanguageDescriptors(InputLanguageDescriptor... descriptors) {
        if (languageSelectionFragment != null) {
            languageSelectionFragment.setLanguageDescriptors(Arrays.asList(descriptors));
        }
    }

    public void setStartSpeechRecognitionAutomatically(boolean startAutomatically) {
        this.startSpeechRecognitionAutomatically = startAutomatically;
    }

    /**
     * Read only in init, so it must be set before init to reach the speech fragment.
     */
    public void setCompleteButtonText(String text) {
        this.completeButtonText = text;
    }

    /**
     * Also read only in init.
     */
    public void setCompleteButtonOnVoiceInputVisibility(boolean visibility) {
        isCompleteButtonOnVoiceInputVisible = visibility;
    }

    /**
     * Stored so init can apply it, and forwarded at once if the speech fragment already exists.
     */
    public void setSpeechInputProp(int prop) {
        this.speechInputProp = prop;

        if (speechRecognitionFragment != null) {
            speechRecognitionFragment.setInputProp(prop);
        }
    }

    @Override
    public void init() {
        super.init();
        final ResourcesManager resourcesManager = getResourcesManager();

        keyboardButton = new ButtonControl();
        keyboardButton.setPivot(0.5f, 0.5f);
        keyboardButton.setPosition(switchButtonX, switchButtonY, 0);
        keyboardButton.setSize(switchButtonSize, switchButtonSize);
        keyboardButton.setNormalSprite(resourcesManager.getSprite("keyboard_normal_img"));
        keyboardButton.setActiveSprite(resourcesManager.getSprite("keyboard_hover_img"));
        keyboardButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                setInputMethod(INPUT_METHOD_KEYBOARD);
            }
        });
        addControl(keyboardButton);

        microphoneButton = new ButtonControl();
        microphoneButton.setPivot(0.5f, 0.5f);
        microphoneButton.setPosition(switchButtonX, switchButtonY, 0);
        microphoneButton.setSize(switchButtonSize, switchButtonSize);
        microphoneButton.setNormalSprite(resourcesManager.getSprite("mic_normal_img"));
        microphoneButton.setActiveSprite(resourcesManager.getSprite("mic_hover_img"));
        microphoneButton.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                setInputMethod(INPUT_METHOD_SPEECH_RECOGNITION);
            }
        });
        addControl(microphoneButton);

        switchInputMethotLabel = new TextboxControl();
        ControlsBuilder.setBaseProperties(switchInputMethotLabel, switchButtonX, switchButtonY + switchButtonSize / 2.0f, 0, 0.5f, 0.5f, switchButtonSize, 1.0f);
        switchInputMethotLabel.setGravityCenter();
        switchInputMethotLabel.setBackgroundColor(0);
        switchInputMethotLabel.setFocusable(false);
        addControl(switchInputMethotLabel);

        speechRecognitionFragment = new SpeechRecognitionFragment(getSceneManager(), resourcesManager, getSoundManager(), eventBus);
        speechRecognitionFragment.setPivot(0.5f, 0.5f);
        speechRecognitionFragment.setVisibilityChecking(false);
        speechRecognitionFragment.setCompleteButtonText(completeButtonText);
        speechRecognitionFragment.setCompleteButtonVisibility(isCompleteButtonOnVoiceInputVisible);
        speechRecognitionFragment.setShowPermissionsListener(showPermissionsListener);
        // Each recognition result replaces the whole text rather than appending to it.
        speechRecognitionFragment.setSpeechRecognitionListener(new SpeechRecognitionFragment.SpeechRecognitionListener() {
            @Override
            public void onSpeechRecognitionResult(SpeechResultEvent event) {
                setText(event.result);
            }

            @Override
            public void onInputComplete() {
                if (userInputListener != null) {
                    userInputListener.onInputFinish(text);
                }
            }
        });
        speechRecognitionFragment.setLanguageProvider(this);
        // Forwarded only when a property was set before init.
        if (speechInputProp != SpeechCommandEvent.PROP_UNKNOWN) {
            speechRecognitionFragment.setInputProp(speechInputProp);
        }
        addControl(speechRecognitionFragment);

        keyboardFragment = new KeyboardFragment(getSceneManager(), resourcesManager, getSoundManager());
        keyboardFragment.setVisibilityChecking(false);
        keyboardFragment.setKeyboardListener(new KeyboardFragment.KeyboardListener() {
            @Override
            public void onLanguageSwitch() {
                // The recognizer is stopped and released before the selection screen hides
                // everything else.
                if (inputMethod == INPUT_METHOD_SPEECH_RECOGNITION) {
                    speechRecognitionFragment.stopSpeech();
                    speechRecognitionFragment.releaseSpeechRecognizer();
                }

                showLanguageSelectionFragment();
            }

            @Override
            public void onTextChange(String text) {
                setText(text);
            }

            @Override
            public void onInputEnd() {
                if (userInputListener != null) {
                    userInputListener.onInputFinish(text);
                }
            }
        });
        addControl(keyboardFragment);

        languageSelectionFragment = new KeyboardLanguageSelectionFragment(getSceneManager(), getResourcesManager(), getSoundManager());
        languageSelectionFragment.setVisibilityChecking(false);
        languageSelectionFragment.setVisible(false);
        // Negative Z for the selection fragment, which is shown only while the other children are
        // hidden.
        languageSelectionFragment.setZ(-1.0f);
        languageSelectionFragment.setLanguageSelectionListener(new KeyboardLanguageSelectionFragment.LanguageSwitchingListener() {
            @Override
            public void onLanguageSwitch(int newLanguage) {
                // Picking the current language makes setLanguage a no-op, so the recognizer
                // released when the selection opened would stay down; it is rebuilt here instead.
                if (newLanguage == language && inputMethod == INPUT_METHOD_SPEECH_RECOGNITION) {
                    speechRecognitionFragment.initSpeachRecognizer();
                    if (startSpeechRecognitionAutomatically) {
                        speechRecognitionFragment.startSpeech();
                    }
                }
                setLanguage(newLanguage);
                // Hides the selection fragment and shows the active input method again.
                updateInputMethodFragmentVisibility();
            }
        });
        languageSelectionFragment.setLanguageProvider(new LanguageProvider() {
            @Override
            public int getCurrentLanguage() {
                return language;
            }
        });
        addControl(languageSelectionFragment);

        // Must be set before the default onEvent below so that its setLanguage call takes effect.
        isInitialized = true;

        // Applying defaults here leaves configuration non-null, as isAvailableVoiceInput requires.
        if (configuration == null) {
            //Configuration event can occurred before initialization
            //Set default configuration in this case
            onEvent(new UserInputConfigurationEvent());
        }

        // With greenrobot EventBus, registering sticky delivers the last posted configuration
        // event right away, so onEvent may run again here and replace the defaults.
        eventBus.registerSticky(this);
    }

    @Override
    public int getCurrentLanguage() {
        return language;
    }

    @Override
    public void dismiss() {
        // Unregisters first, so no configuration event reaches the control while it is being
        // dismissed.
        eventBus.unregister(this);
        super.dismiss();
    }

    private void setText(String text) {
        // Null is stored as an empty string, so listeners never receive null.
        this.text = (text == null) ? "" : text;

        if (userInputListener != null) {
            userInputListener.onTextChange(this.text);
        }
    }

    private boolean isAvailableVoiceInput() {
        // A language missing from voiceInputAvailability counts as unavailable. For example, a
        // device with a recognizer and no entry for language 2 gives false.
        return isSpeechRecognitionAvailableOnDevice && configuration.voiceInputAvailability.get(language, false);
    }

    /**
     * Repeating the current method does nothing. Switching to the keyboard passes the current text
     * to its history; switching to speech clears the text first. The label names the method the
     * visible button switches to.
     */
    private void setInputMethod(int method) {
        if (method != inputMethod) {
            inputMethod = method;

            switch (inputMethod) {
                case INPUT_METHOD_KEYBOARD:
                    keyboardFragment.setInputHistory(text);
                    speechRecognitionFragment.stopSpeech();
                    speechRecognitionFragment.releaseSpeechRecognizer();

                    switchInputMethotLabel.setText(getResourcesManager().getString(R.string.common_mic_label));
                    break;
                case INPUT_METHOD_SPEECH_RECOGNITION:
                    clearInput();
                    speechRecognitionFragment.initSpeachRecognizer();
                    if (startSpeechRecognitionAutomatically) {
                        speechRecognitionFragment.startSpeech();
                    }

                    switchInputMethotLabel.setText(getResourcesManager().getString(R.string.common_keyboard_label));
                    break;
            }

            updateInputMethodFragmentVisibility();
        }
    }

    private void restartSpeechRecognition() {
        speechRecognitionFragment.stopSpeech();
        speechRecognitionFragment.releaseSpeechRecognizer();

        speechRecognitionFragment.initSpeachRecognizer();
        if (startSpeechRecognitionAutomatically) {
            speechRecognitionFragment.startSpeech();
        }
    }

    private void showLanguageSelectionFragment() {
        speechRecognitionFragment.setVisible(false);
        keyboardFragment.setVisible(false);
        keyboardButton.setVisible(false);
        microphoneButton.setVisible(false);
        switchInputMethotLabel.setVisible(false);
        languageSelectionFragment.setVisible(true);
    }

    /**
     * The microphone button and its label appear only when voice input is available for the
     * current language.
     */
    private void showKeyboardFragment() {
        languageSelectionFragment.setVisible(false);
        speechRecognitionFragment.setVisible(false);
        keyboardFragment.setVisible(true);
        keyboardButton.setVisible(false);
        boolean voiceIsAvailable = isAvailableVoiceInput();
        microphoneButton.setVisible(voiceIsAvailable);
        switchInputMethotLabel.setVisible(voiceIsAvailable);
    }

    private void showSpeechRecognitionFragment() {
        languageSelectionFragment.setVisible(false);
        speechRecognitionFragment.setVisible(true);
        keyboardFragment.setVisible(false);
        keyboardButton.setVisible(true);
        microphoneButton.setVisible(false);
        switchInputMethotLabel.setVisible(true);
    }

    /**
     * With the unknown method, every child keeps its current visibility.
     */
    private void updateInputMethodFragmentVisibility() {
        switch (inputMethod) {
            case INPUT_METHOD_KEYBOARD:
                showKeyboardFragment();
                break;
            case INPUT_METHOD_SPEECH_RECOGNITION:
                showSpeechRecognitionFragment();
                break;
        }
    }


    /**
     * onTextChange fires on every setText, including clears; onInputFinish receives the text held
     * when either fragment reports completion.
     */
    public interface UserInputListener {
        void onInputFinish(String text);

        void onTextChange(String text);
    }

}
