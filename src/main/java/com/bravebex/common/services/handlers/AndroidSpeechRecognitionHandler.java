/*
 * Speech recognition backed by the platform SpeechRecognizer. The recognizer is created lazily, on
 * first start or on request, and gets this object as its listener so results go through the base
 * class callbacks. It is destroyed on release, so the next start builds a fresh one. Each start
 * reads thresholds, the language model and the language from the command bundle and turns them
 * into a recognition intent.
 */
package com.bravebex.common.services.handlers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.SparseArray;

import com.bravebex.common.events.SpeechCommandEvent;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class AndroidSpeechRecognitionHandler
    extends BaseSpeechRecognitionHandler {

    public final static String TAG = AndroidSpeechRecognitionHandler.class.getSimpleName();

    // Android speech recognition
    private static final SparseArray<String> localeFromLanguage;

    static {
        // Language 0 gives "en-US" and 1 gives "zh-CN", the BCP-47 tags EXTRA_LANGUAGE expects.
        // Any other language gives null for EXTRA_LANGUAGE.
        localeFromLanguage = new SparseArray<>();
        localeFromLanguage.append(0, Locale.US.toLanguageTag());
        localeFromLanguage.append(1, Locale.CHINA.toLanguageTag());
    }

    private SpeechRecognizer speechRecognizer;

    /**
     * Starting values that both constructors copy into the base class threshold fields; a start
     * command's bundle may overwrite them.
     */
    private int DEFAULT_THRESHOLD1SPEECHSIZE = 5;
    private int DEFAULT_THRESHOLD2SPEECHSIZE = 20;
    private int DEFAULT_THRESHOLDSILENCE = 4000;

    private final int DEFAULT_LANGUAGE_MODEL = SpeechCommandEvent.PROP_INPUT;
    private int languageModel = DEFAULT_LANGUAGE_MODEL;

    public AndroidSpeechRecognitionHandler(Context context, EventBus eventBus) {
        super(context, eventBus);

        threshold1SpeechSize = DEFAULT_THRESHOLD1SPEECHSIZE;
        threshold2SpeechSize = DEFAULT_THRESHOLD2SPEECHSIZE;
        thresholdSilence = DEFAULT_THRESHOLDSILENCE;
    }

    public AndroidSpeechRecognitionHandler(Context context, EventBus eventBus, int defaultInputLanguage) {
        super(context, eventBus, defaultInputLanguage);

        threshold1SpeechSize = DEFAULT_THRESHOLD1SPEECHSIZE;
        threshold2SpeechSize = DEFAULT_THRESHOLD2SPEECHSIZE;
        thresholdSilence = DEFAULT_THRESHOLDSILENCE;
    }

    /**
     * Shares this object's lock with releaseSpeechRecognizer, which it calls re-entrantly to
     * destroy any recognizer still held before making a new one.
     */
    @Override
    public synchronized void initSpeechRecognizer() {
        HLog.d(TAG, "initSpeechRecognizer");
        super.initSpeechRecognizer();

        if (speechRecognizer != null) {
            releaseSpeechRecognizer();
        }

        try {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        } catch (Exception e) {
            HLog.d(TAG, "initSpeechRecognizer", e);
        }

        // Passing this object requires it to be a RecognitionListener; its callbacks receive the
        // recognizer's results and errors.
        speechRecognizer.setRecognitionListener(this);
    }

    @Override
    public void startRecognition(SpeechCommandEvent event) {
        HLog.d(TAG, "startRecognition");
        if (speechRecognizer == null) {
            initSpeechRecognizer();
        }

        // Thresholds and the language model fall back to their current values, so a value sent
        // once stays in force for later starts that omit it.
        Bundle bundle = event.getBundle();
        threshold1SpeechSize = bundle.getInt("param_threshold1speechsize", threshold1SpeechSize);
        threshold2SpeechSize = bundle.getInt("param_threshold2speechsize", threshold2SpeechSize);
        thresholdSilence = bundle.getInt("param_thresholdsilence", thresholdSilence);

        languageModel = bundle.getInt("param_prop", languageModel);

        // The language is not kept between calls. It falls back to defaultLanguage whenever the
        // bundle lacks it.
        int language = bundle.getInt("param_language", defaultLanguage);

        Intent recognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // PROP_INPUT gives free-form dictation; every other prop gives the web-search model.
        if (languageModel == SpeechCommandEvent.PROP_INPUT) {
            recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        } else {
            recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        }
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                context.getPackageName());

        // Up to three hypotheses, with partial results delivered before the final ones.
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeFromLanguage.get(language));

        speechRecognizer.startListening(recognitionIntent);
    }

    @Override
    public void stopRecognition() {
        HLog.d(TAG, "stopRecognition");
        if (speechRecognizer != null) {
            // stopListening ends capture but still lets results arrive, whereas cancel below
            // discards them.
            speechRecognizer.stopListening();
        }
    }

    @Override
    public void cancelRecognition() {
        HLog.d(TAG, "cancelRecognition");
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
    }

    @Override
    public synchronized void releaseSpeechRecognizer() {
        HLog.d(TAG, "releaseSpeechRecognizer");
        super.releaseSpeechRecognizer();

        try {
            if (speechRecognizer != null) {
                // Nulling the field lets the next startRecognition or initSpeechRecognizer create
                // a new recognizer.
                speechRecognizer.destroy();
                speechRecognizer = null;
            }
        } catch (Exception ex) {
            HLog.d(TAG, "releaseSpeechRecognizer", ex);
        }
    }
}
