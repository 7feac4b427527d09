/*
 * Runs the keyboard and speech input back end as a started service that talks only through the
 * default EventBus. onCreate builds a default Android speech handler and one keyboard handler per
 * language, then registers itself. Configuration events swap the speech provider, candidate
 * requests are answered on a shared thread pool, and speech commands go to the current speech
 * handler on the main thread. onDestroy dismisses every handler, releases the recognizer,
 * unregisters and shuts the pool down, after which new candidate requests are dropped.
 */
package com.bravebex.common.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.bravebex.common.events.CandidatesListEvent;
import com.bravebex.common.events.CandidatesRequestEvent;
import com.bravebex.common.events.SpeechCommandEvent;
import com.bravebex.common.events.UserInputConfigurationEvent;
import com.bravebex.common.services.handlers.AbstractKeyboardHandler;
import com.bravebex.common.services.handlers.AndroidSpeechRecognitionHandler;
import com.bravebex.common.services.handlers.BaiduSpeechRecognitionHandler;
import com.bravebex.common.services.handlers.BaseSpeechRecognitionHandler;
import com.bravebex.common.services.handlers.ChineseKeyboardHandler;
import com.bravebex.common.services.handlers.EnglishKeyboardHandler;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserInputService
    extends Service {

    private static final String TAG = UserInputService.class.getSimpleName();

    /**
     * Keyed by the language int that CandidatesRequestEvent carries; onCreate puts
     * EnglishKeyboardHandler at 0 and ChineseKeyboardHandler at 1.
     */
    private SparseArray<AbstractKeyboardHandler> keyboardHandlers;
    // speech recognition
    private BaseSpeechRecognitionHandler speechRecognitionHandler;

    private EventBus eventBus = EventBus.getDefault();
    /**
     * Ten fixed threads shared with both keyboard handlers, so their own executeOnThread calls
     * stop along with this one after onDestroy.
     */
    private ExecutorService threadExecutor = Executors.newFixedThreadPool(10);

    /**
     * Delivered on the posting thread. Because the service registers sticky, the last posted
     * configuration also arrives at registration. The old handler is stopped and released before
     * it is replaced, and the new one only creates a recognizer when the old one reported it
     * inited.
     */
    public void onEvent(final UserInputConfigurationEvent event) {
        boolean needInitRecognizer = false;
        if (speechRecognitionHandler != null) {
            speechRecognitionHandler.stopRecognition();
            speechRecognitionHandler.releaseSpeechRecognizer();

            needInitRecognizer = speechRecognitionHandler.isRecognizerInited();
        }

        // Only the Baidu provider constant picks the Baidu handler; any other value falls back to
        // the Android one.
        switch (event.speechRecognitionProvider) {
            case UserInputConfigurationEvent.SPEECH_RECOGNITION_PROVIDER_BAIDU:
                speechRecognitionHandler = new BaiduSpeechRecognitionHandler(this, eventBus,
                        event.defaultInputLanguage);
                break;
            default:
                speechRecognitionHandler = new AndroidSpeechRecognitionHandler(this, eventBus,
                        event.defaultInputLanguage);
                break;
        }

        speechRecognitionHandler.init();
        if (needInitRecognizer) {
            speechRecognitionHandler.initSpeechRecognizer();
        }
    }

    /**
     * The lookup and candidate work run on the pool, and the reply is posted from that thread. A
     * language with no handler still gets a reply, an empty list; if the pool is shut down, no
     * reply is posted at all.
     */
    public void onEvent(final CandidatesRequestEvent event) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                AbstractKeyboardHandler keyboardHandler = keyboardHandlers.get(event.language);
                List<String> requestResult;
                if (keyboardHandler != null) {
                    requestResult = keyboardHandler.getCandidatesRequest(event);
                } else {
                    requestResult = new ArrayList<>();
                }
                eventBus.post(new CandidatesListEvent(requestResult));
            }
        });
    }

    /**
     * Runs on the main thread; command values other than the four listed are ignored.
     */
    public void onEventMainThread(SpeechCommandEvent event) {
        switch (event.getCommand()) {
            case SpeechCommandEvent.COMMAND_INITIALIZE:
                speechRecognitionHandler.initSpeechRecognizer();
                break;
            case SpeechCommandEvent.COMMAND_RELEASE:
                speechRecognitionHandler.releaseSpeechRecognizer();
                break;
            case SpeechCommandEvent.COMMAND_START:
                speechRecognitionHandler.startRecognition(event);
                break;
            case SpeechCommandEvent.COMMAND_STOP:
                speechRecognitionHandler.stopRecognition();
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HLog.d(TAG, "onCreate");

        // The handler is null on a fresh instance, so this builds the Android default. Only init
        // runs here; the recognizer itself is made later by COMMAND_INITIALIZE or
        // startRecognition.
        if (speechRecognitionHandler == null) {
            speechRecognitionHandler = new AndroidSpeechRecognitionHandler(this, eventBus);
        }
        speechRecognitionHandler.init();

        keyboardHandlers = new SparseArray<>();
        keyboardHandlers.append(0, new EnglishKeyboardHandler(getApplicationContext(), eventBus,
                threadExecutor));
        keyboardHandlers.append(1, new ChineseKeyboardHandler(getApplicationContext(), eventBus,
                threadExecutor));
        for (int i = 0; i < keyboardHandlers.size(); i++) {
            AbstractKeyboardHandler keyboardHandler = keyboardHandlers.get(keyboardHandlers.keyAt(i));
            keyboardHandler.init();
        }

        // Registration comes last so the handlers exist before any event arrives; a sticky
        // configuration event delivered here may replace the default speech handler just built.
        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);

        HLog.d(TAG, "onStartCommand");

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        HLog.d(TAG, "onDestroy");

        for (int i = 0; i < keyboardHandlers.size(); i++) {
            AbstractKeyboardHandler keyboardHandler = keyboardHandlers.get(keyboardHandlers.keyAt(i));
            keyboardHandler.dismiss();
        }
        speechRecognitionHandler.releaseSpeechRecognizer();
        speechRecognitionHandler.dismiss();

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        threadExecutor.shutdown();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void executeOnThread(final Runnable runnable) {
        if (threadExecutor == null || threadExecutor.isShutdown() || threadExecutor.isTerminated()) {
            return;
        }
        threadExecutor.execute(runnable);
    }
}
