// Stand-in for the Baidu speech recognition SDK (com.baidu.voicerecognition.android, a cloud speech
// service that can't be had here): VoiceRecognitionClient, the recogniser. A session starts (the
// listener hears that recording started) and then ends with an error, because the service is out of
// reach: the listener gets onError(ERROR_NETWORK, ERROR_NETWORK_UNUSABLE). It never delivers a
// recognition result. Reports go to the listener on the main looper, in order, after
// startVoiceRecognition has returned. Written for this project from its callers; the status and
// error values are the ones the project's listener switches on.
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VoiceRecognitionClient {

    /** Receives the progress, the network state and the errors of a recognition session. */
    public interface VoiceClientStatusChangeListener {
        /** A session status (one of the CLIENT_STATUS_* values) with its data; data is not null. */
        void onClientStatusChange(int status, Object data);

        /** A change of the network state during a session; data is not null. */
        void onNetworkStatusChange(int status, Object data);

        /** The session ended with an error: a group (ERROR_CLIENT, ERROR_NETWORK, ...) and a code. */
        void onError(int errorType, int errorCode);
    }

    // Session statuses reported through onClientStatusChange.
    public static final int CLIENT_STATUS_START_RECORDING = 0;
    public static final int CLIENT_STATUS_USER_CANCELED = 61440;

    // Error groups and codes reported through onError.
    public static final int ERROR_NETWORK = 262144;
    public static final int ERROR_NETWORK_UNUSABLE = 262145;

    // Return values of startVoiceRecognition.
    public static final int START_OK = 0;
    public static final int START_FAILED_NO_LISTENER = 1;

    private static VoiceRecognitionClient instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Counts sessions; a report runs only while its session is still the current one. */
    private int sessionId = 0;
    private VoiceClientStatusChangeListener activeListener = null;

    private VoiceRecognitionClient(Context context) {
        this.context = context;
    }

    /** The one client; made on first use. */
    public static synchronized VoiceRecognitionClient getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceRecognitionClient(context);
        }
        return instance;
    }

    /** Drops the one client; a running session ends without further reports. */
    public static synchronized void releaseInstance() {
        if (instance != null) {
            instance.endSession();
            instance = null;
        }
    }

    /**
     * Starts a session and returns START_OK, or START_FAILED_NO_LISTENER when listener is null.
     * A session already running is dropped without further reports. The listener then hears
     * CLIENT_STATUS_START_RECORDING and, since nothing can be recognised here,
     * onError(ERROR_NETWORK, ERROR_NETWORK_UNUSABLE), which ends the session.
     */
    public synchronized int startVoiceRecognition(final VoiceClientStatusChangeListener listener,
                                                  VoiceRecognitionConfig config) {
        if (listener == null) {
            return START_FAILED_NO_LISTENER;
        }
        endSession();
        final int session = ++sessionId;
        activeListener = listener;
        final String description = config == null ? "no config" : config.toString();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(session, listener)) {
                    listener.onClientStatusChange(CLIENT_STATUS_START_RECORDING, description);
                }
            }
        });
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finish(session, listener)) {
                    listener.onError(ERROR_NETWORK, ERROR_NETWORK_UNUSABLE);
                }
            }
        });
        return START_OK;
    }

    /**
     * The speaker is done. Changes nothing here: a running session already has its closing error
     * (see startVoiceRecognition) queued, and without a session there is nothing to finish.
     */
    public synchronized void speakFinish() {
    }

    /**
     * Cancels the running session: its pending reports are dropped and the listener hears
     * CLIENT_STATUS_USER_CANCELED. Without a session this does nothing.
     */
    public synchronized void stopVoiceRecognition() {
        final VoiceClientStatusChangeListener listener = activeListener;
        if (listener == null) {
            return;
        }
        endSession();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onClientStatusChange(CLIENT_STATUS_USER_CANCELED, "canceled");
            }
        });
    }

    /** The input level; there is no microphone input here, so always 0. */
    public int getCurrentDBLevelMeter() {
        return 0;
    }

    private synchronized boolean isCurrent(int session, VoiceClientStatusChangeListener listener) {
        return session == sessionId && activeListener == listener;
    }

    /** True when the session was still running; it is then over. */
    private synchronized boolean finish(int session, VoiceClientStatusChangeListener listener) {
        if (!isCurrent(session, listener)) {
            return false;
        }
        activeListener = null;
        return true;
    }

    private synchronized void endSession() {
        sessionId++;
        activeListener = null;
    }
}
