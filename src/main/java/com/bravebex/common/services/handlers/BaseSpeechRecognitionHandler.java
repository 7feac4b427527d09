/*
 * Turns Android speech-recognizer callbacks into EventBus posts: each RMS level becomes a
 * SpeechRmsEvent, and recognized text becomes a SpeechResultEvent flagged as either interim or
 * finished. Two fields hold the state between callbacks: lastResult keeps the latest partial text
 * that was long enough to keep, and lastResultChange keeps when that text arrived. Speech is
 * treated as finished when a partial result reaches a length threshold, when enough silent time
 * passes, or when the recognizer delivers final results or an error. Subclasses must supply
 * startRecognition, stopRecognition and cancelRecognition. The finishing paths call
 * cancelRecognition.
 */
package com.bravebex.common.services.handlers;

import android.content.Context;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.bravebex.common.events.SpeechResultEvent;
import com.bravebex.common.events.SpeechRmsEvent;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class BaseSpeechRecognitionHandler implements ISpeechRecognitionHandler, RecognitionListener {
    public static final String TAG = BaseSpeechRecognitionHandler.class.getSimpleName();
    protected Context context;
    protected EventBus eventBus;

    /**
     * The speech thresholds below are in characters and thresholdSilence is in milliseconds; none
     * of them is assigned in this class.
     */
    protected int defaultLanguage = 0;
    protected int threshold1SpeechSize = 0;
    protected int threshold2SpeechSize = 0;
    protected int thresholdSilence = 0;
    /**
     * A value of 0 means no silence timer is running; onRmsChanged checks the timer only while
     * this is positive.
     */
    protected long lastResultChange = 0l;
    protected boolean isRecognizerInited = false;
    protected String lastResult = null;

    public BaseSpeechRecognitionHandler(Context context, EventBus eventBus) {
        this(context, eventBus, 0);
    }

    public BaseSpeechRecognitionHandler(Context context, EventBus eventBus, int defaultSpeechLanguage) {
        this.context = context;
        this.eventBus = eventBus;
        defaultLanguage  = defaultSpeechLanguage;
    }

    public void setDefaultLanguege(int language){
        this.defaultLanguage = language;
    }

    public boolean isRecognizerInited(){
        return this.isRecognizerInited;
    }

    public void init() {
    }

    public void initSpeechRecognizer() {
        isRecognizerInited = true;
    }

    public void releaseSpeechRecognizer() {
        isRecognizerInited = false;
    }

    public void dismiss() {
    }


    public void onReadyForSpeech(Bundle bundle) {
        HLog.d(TAG, "onReadyForSpeech: " + bundle);
        // Starts the silence timer before any speech is heard, so staying silent long enough ends
        // recognition with a null result.
        lastResultChange = System.currentTimeMillis();
    }

    public void onBeginningOfSpeech() {
        HLog.d(TAG, "onBeginningOfSpeech()");
        // Stops the timer until a partial result at least threshold1SpeechSize long restarts it in
        // onPartialResults.
        lastResult = null;
        lastResultChange = 0l;
    }

    public void onRmsChanged(float v) {
        if (eventBus.hasSubscriberForEvent(SpeechRmsEvent.class)) {
            eventBus.post(new SpeechRmsEvent(v));
        }
        // RMS callbacks act as the clock for the silence check. For example, with thresholdSilence
        // 1500 and the last kept partial at t=10000, a callback at t=11600 gives 1600 >= 1500, so
        // the text is sent as final.
        if (lastResultChange > 0) {
            long curTime = System.currentTimeMillis();
            if ((curTime - lastResultChange) >= thresholdSilence) {
                sendResult(lastResult, true);
                cancelRecognition();
                HLog.d(TAG, "onRmsChanged finished speech");
            }

        }
    }

    private void sendResult(String result, boolean isFinished) {
        // A finished result resets the timer to 0, so later RMS callbacks cannot post a second
        // final result for the same utterance.
        eventBus.post(new SpeechResultEvent(result, isFinished));
        if (isFinished) {
            lastResult = null;
            lastResultChange = 0l;
        }
    }

    public void onBufferReceived(byte[] bytes) {
        HLog.d(TAG, "onBufferReceived: " + bytes);
    }

    public void onEndOfSpeech() {
        HLog.d(TAG, "onEndOfSpeech()");
    }


    public void onError(int i) {
        HLog.d(TAG, "onError: " + i);
        // An error posts whatever partial text was kept as the final result, which may be null.
        sendResult(lastResult, true);
    }

    public void onResults(Bundle bundle) {
        onResults(getSpeechText(bundle));
    }

    protected void onResults(String result) {

        HLog.d(TAG, "speech text: " + result);
        sendResult(result, true);
    }

    public void onPartialResults(Bundle bundle) {
        onPartialResults(getSpeechText(bundle));
    }

    protected void onPartialResults(String result) {
        boolean finished = false;
        if (!TextUtils.isEmpty(result)) {
            // The longer threshold is checked first. With threshold1 5 and threshold2 20: a
            // 25-character partial finishes at once; a 9-character partial is stored, restarts the
            // timer and is posted as interim; a 3-character partial is dropped, but the stored
            // text is posted again as interim.
            if (result.length() >= threshold2SpeechSize) {
                finished = true;
                lastResult = result;
            } else if (result.length() >= threshold1SpeechSize) {
                lastResult = result;
                lastResultChange = System.currentTimeMillis();
            }
        }
        if (finished) {
            sendResult(lastResult, true);
            cancelRecognition();
        } else if (!TextUtils.isEmpty(lastResult)) {
            sendResult(lastResult, false);
        }
    }

    public void onEvent(int i, Bundle bundle) {

    }

    /**
     * Returns the first (top-ranked) hypothesis. It returns null for a null bundle, a missing key,
     * an empty list or any exception.
     */
    protected String getSpeechText(Bundle bundle) {
        try {
            if (bundle != null && bundle.containsKey(
                    SpeechRecognizer.RESULTS_RECOGNITION)) {
                ArrayList<String> texts = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (texts != null && !texts.isEmpty()) {
                    return texts.get(0);
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }


}
