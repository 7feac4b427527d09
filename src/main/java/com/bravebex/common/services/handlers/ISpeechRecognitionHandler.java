/*
 * Lists the calls a speech handler exposes: setting up and tearing down the handler and its
 * recognizer, and starting, stopping or cancelling recognition.
 */
package com.bravebex.common.services.handlers;

import com.bravebex.common.events.SpeechCommandEvent;

public interface ISpeechRecognitionHandler {
    void init();
    void initSpeechRecognizer();
    void releaseSpeechRecognizer();
    void dismiss();
    void startRecognition(SpeechCommandEvent event);
    void stopRecognition();
    void cancelRecognition();
}
