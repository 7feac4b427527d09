/*
 * Event holding default input settings: a language code, an input method code, a per-key voice
 * input availability map and a speech recognition provider code. All fields are public and final,
 * but the map itself stays mutable.
 */
package com.bravebex.common.events;

import android.util.SparseArray;

import com.bravebex.common.controls.keyboard.UserInputControl;

public class UserInputConfigurationEvent {
    public static final int SPEECH_RECOGNITION_PROVIDER_GOOGLE = 0;
    public static final int SPEECH_RECOGNITION_PROVIDER_BAIDU = 1;

    public final int defaultInputLanguage;
    public final int defaultInputMethod;
    /**
     * Keyed by int, with a Boolean for each key; keys not present return null from get.
     */
    public final SparseArray<Boolean> voiceInputAvailability;
    public final int speechRecognitionProvider;

    public UserInputConfigurationEvent(int defaultInputLanguage,
                                       int defaultInputMethod,
                                       SparseArray<Boolean> enableVoiceInput,
                                       int speechRecognitionProvider) {
        this.defaultInputLanguage = defaultInputLanguage;
        this.defaultInputMethod = defaultInputMethod;
        // The caller's array is stored by reference, so later changes to it show through this
        // field.
        this.voiceInputAvailability = enableVoiceInput;
        this.speechRecognitionProvider = speechRecognitionProvider;
    }

    public UserInputConfigurationEvent() {
        // Defaults are language 0, speech recognition input, the Google provider and a fresh empty
        // array.
        this(0, UserInputControl.INPUT_METHOD_SPEECH_RECOGNITION, new SparseArray<Boolean>(), SPEECH_RECOGNITION_PROVIDER_GOOGLE);
        // Marks keys 0 and 1 as available; the appends go into the array this constructor created,
        // not into a caller's array.
        voiceInputAvailability.append(0, true);
        voiceInputAvailability.append(1, true);
    }
}
