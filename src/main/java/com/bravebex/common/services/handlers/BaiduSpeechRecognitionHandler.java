/*
 * Speech recognition backed by the Baidu VoiceRecognitionClient, driven by start, stop and cancel
 * calls and reporting back through the base class callbacks onBeginningOfSpeech, onEndOfSpeech,
 * onPartialResults and onResults. startRecognition builds a config from the command bundle and
 * starts the shared client with this object as status listener. Status callbacks turn the client's
 * result objects into one string, picking the highest-belief candidate per segment when candidate
 * lists arrive. A failed start, any network status change and any error all end with an empty
 * onResults, so listeners still get a final result on those paths.
 */
package com.bravebex.common.services.handlers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.baidu.voicerecognition.android.Candidate;
import com.baidu.voicerecognition.android.VoiceRecognitionClient;
import com.baidu.voicerecognition.android.VoiceRecognitionConfig;
import com.bravebex.common.events.SpeechCommandEvent;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BaiduSpeechRecognitionHandler
    extends  BaseSpeechRecognitionHandler
    implements VoiceRecognitionClient.VoiceClientStatusChangeListener{

    public static final String TAG = BaiduSpeechRecognitionHandler.class.getSimpleName();

    /**
     * Languages 0 and 1 map to the locale strings the client config takes; any other language
     * yields null for setLanguage.
     */
    private static final SparseArray<String> localeFromLanguage;
    /**
     * Translates SpeechCommandEvent prop constants into the client's prop codes; a prop not among
     * these four keys falls back to 20000 in startRecognition.
     */
    private static final SparseIntArray propParamMap;

    static {
        localeFromLanguage = new SparseArray<>();
        localeFromLanguage.append(0, "en-GB");
        localeFromLanguage.append(1, "cmn-Hans-CN");

        propParamMap = new SparseIntArray();
        propParamMap.append(SpeechCommandEvent.PROP_INPUT, 20000);
        propParamMap.append(SpeechCommandEvent.PROP_SEARCH, 10005);
        propParamMap.append(SpeechCommandEvent.PROP_VIDEO, 10002);
        propParamMap.append(SpeechCommandEvent.PROP_WEB, 10004);
    }

    private final int DEFAULT_THRESHOLD1SPEECHSIZE = 1;
    private final int DEFAULT_THRESHOLD2SPEECHSIZE = 10;
    private final int DEFAULT_THRESHOLDSILENCE = 4000;
    private final int DEFAULT_PROP = SpeechCommandEvent.PROP_INPUT;

    private final String API_KEY = "YOUR_API_KEY";
    private final String SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * Reset to PROP_UNKNOWN at every start, then set from the bundle and the language before the
     * config is built.
     */
    private int prop = SpeechCommandEvent.PROP_UNKNOWN;

    // Baidu speech recognition
    private VoiceRecognitionClient ASREngine;

    public BaiduSpeechRecognitionHandler(Context context, EventBus eventBus) {
        super(context, eventBus);

        threshold1SpeechSize = DEFAULT_THRESHOLD1SPEECHSIZE;
        threshold2SpeechSize = DEFAULT_THRESHOLD2SPEECHSIZE;
        thresholdSilence = DEFAULT_THRESHOLDSILENCE;
    }

    public BaiduSpeechRecognitionHandler(Context context, EventBus eventBus, int defaultInputLanguage) {
        super(context, eventBus, defaultInputLanguage);

        threshold1SpeechSize = DEFAULT_THRESHOLD1SPEECHSIZE;
        threshold2SpeechSize = DEFAULT_THRESHOLD2SPEECHSIZE;
        thresholdSilence = DEFAULT_THRESHOLDSILENCE;
    }

    @Override
    public synchronized void initSpeechRecognizer() {
        HLog.d(TAG, "initSpeechRecognizer");
        super.initSpeechRecognizer();

        // Releases any client already held before fetching the shared instance again; runs under
        // the same lock as releaseSpeechRecognizer, which it calls re-entrantly.
        if (ASREngine != null) {
            releaseSpeechRecognizer();
        }

        try {
            ASREngine = VoiceRecognitionClient.getInstance(context);
        } catch (Exception e) {
            HLog.d(TAG, "initSpeechRecognizer", e);
        }
    }

    @Override
    public void startRecognition(SpeechCommandEvent event) {
        HLog.d(TAG, "startRecognition");
        if (ASREngine == null) {
            initSpeechRecognizer();
        }

        Bundle bundle = event.getBundle();
        prop = SpeechCommandEvent.PROP_UNKNOWN;
        // Thresholds fall back to their current values, so a value sent once stays for later
        // starts that omit it.
        threshold1SpeechSize = bundle.getInt("param_threshold1speechsize",
                threshold1SpeechSize);

        threshold2SpeechSize = bundle.getInt("param_threshold2speechsize",
                threshold2SpeechSize);

        thresholdSilence = bundle.getInt("param_thresholdsilence",
                thresholdSilence);

        int language = bundle.getInt("param_language", defaultLanguage);

        // Language 0 always uses DEFAULT_PROP, while other languages honour param_prop. For
        // example, param_prop PROP_SEARCH with language 1 gives prop code 10005, but the same
        // bundle with language 0 gives PROP_INPUT and so 20000.
        if (language != 0) {
            prop = bundle.getInt("param_prop", DEFAULT_PROP);
        } else {
            prop = DEFAULT_PROP;
        }

        VoiceRecognitionConfig config = new VoiceRecognitionConfig();
        config.setLanguage(localeFromLanguage.get(language));
        config.setEnableVAD("enable");
        /**
         * 设置识别参数
         */
        config.setProp(propParamMap.get(prop, 20000));

        // A nonzero return means the client did not start; the empty onResults still closes the
        // request for listeners.
        int ret = ASREngine.startVoiceRecognition(this, config);
        if (ret != 0) {
            HLog.d(TAG, "Voice recognition client not started");
            onResults("");
        }
    }

    @Override
    public void stopRecognition() {
        HLog.d(TAG, "stopRecognition");
        if (ASREngine != null) {
            ASREngine.speakFinish();
        }
    }

    @Override
    public void cancelRecognition() {
        HLog.d(TAG, "cancelRecognition");
        if (ASREngine != null) {
            ASREngine.stopVoiceRecognition();
        }
    }

    @Override
    public synchronized void releaseSpeechRecognizer() {
        HLog.d(TAG, "releaseSpeechRecognizer");
        super.releaseSpeechRecognizer();
        try {
            // The client is a shared instance, so it is released through the static
            // releaseInstance rather than through the held reference; nulling the field makes the
            // next start fetch it again.
            if (ASREngine != null) {
                VoiceRecognitionClient.releaseInstance();
                ASREngine = null;
            }
        } catch (Exception ex) {
            HLog.d(TAG, "releaseSpeechRecognizer", ex);
        }
    }

    /**
     * Joins the pieces with no separator, e.g. ["ab", "cd"] gives "abcd"; an empty list gives an
     * empty string.
     */
    private String getSpeechText(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String item: list) {
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Picks the candidate with the highest belief, and the strict comparison keeps the earliest on
     * ties: beliefs 0.4, 0.9, 0.9 pick the second. A null list gives null, and an empty one throws
     * at get(0), which the callers' catch blocks absorb.
     */
    private Candidate chooseCandidate(List<Candidate> candidates){
        Candidate result;

        if (candidates == null){
            result = null;
        } else {
            result = candidates.get(0);
            for (Candidate candidate : candidates){
                if (result.getBelief() < candidate.getBelief()){
                    result = candidate;
                }
            }
        }

        return result;
    }

    /**
     * One chosen word per segment, in order. A null outer list gives an empty list, while a null
     * segment makes getWord throw on the null candidate.
     */
    private List<String> chooseListOfCandidates(List<ArrayList<Candidate>> listsOfCandidates){
        List<String> result = new ArrayList<>();
        if (listsOfCandidates != null){
            for (ArrayList<Candidate> candidateList : listsOfCandidates) {
                result.add(chooseCandidate(candidateList).getWord());
            }
        }

        return result;
    }

    @Override
    public void onClientStatusChange(int status, Object object) {
        // промежуточные статусы
        switch (status) {
            // Apart from 2, 4, 5 and 10, every status is only logged.
            case 1:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_NONE, object = " + object.toString());
                break;
            case VoiceRecognitionClient.CLIENT_STATUS_START_RECORDING:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_START_RECORDING, object = " + object.toString());
                break;
            case 2:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_SPEECH_START, object = " + object.toString());
                onBeginningOfSpeech();
                break;
            case 4:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_SPEECH_END, object = " + object.toString());
                onEndOfSpeech();
                break;
            case 5:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_FINISH, object = " + object.toString() + " class: " + object.getClass().getName());
                // Tries nested candidate lists first, then a flat string list. The generic casts
                // are unchecked, so a mismatch only shows as a ClassCastException when elements
                // are read; for example, a list of strings fails inside chooseListOfCandidates and
                // drops to the second attempt. If both fail, the final result is only logged and
                // no onResults is sent.
                try {
                    onResults(getSpeechText(chooseListOfCandidates((ArrayList<ArrayList<Candidate>>) object)));
                } catch (Exception e) {
                    try {
                        onResults(getSpeechText((ArrayList<String>) object));
                    } catch (Exception e2) {
                        Log.d(TAG, "onClientStatusChange: CLIENT_STATUS_FINISH: unknown result obj");
                    }
                }
                break;
            case VoiceRecognitionClient.CLIENT_STATUS_USER_CANCELED:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_USER_CANCELED, object = " + object.toString());
                break;
            case 6:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_PLAY_BEGINE_TONE_START, object = " + object.toString());
                break;
            case 7:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_PLAY_BEGINE_TONE_END, object = " + object.toString());
                break;
            case 8:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_PLAY_END_TONE_START, object = " + object.toString());
                break;
            case 9:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_PLAY_END_TONE_END, object = " + object.toString());
                break;
            case 10:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_UPDATE_RESULTS, object = " + object.toString());
                // Partial results are tried in the opposite order, flat strings first; a list of
                // candidate lists fails when getSpeechText casts its first element to String.
                try {
                    onPartialResults(getSpeechText((ArrayList<String>) object));
                } catch (Exception e) {
                    try {
                        onPartialResults(getSpeechText(chooseListOfCandidates((ArrayList<ArrayList<Candidate>>) object)));
                    } catch (Exception e2) {
                        HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_UPDATE_RESULTS: unknown result obj");
                    }
                }
                break;
            case 11:
                HLog.d(TAG, "onClientStatusChange: CLIENT_STATUS_AUDIO_DATA, object = " + object.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void onNetworkStatusChange(int status, Object object) {
        // Every network status change ends the session with an empty result, whatever the status.
        HLog.d(TAG, "onNetworkStatusChange: status: " + status + ", object = " + object.toString());
        onResults("");
    }

    @Override
    public void onError(int errorType, int errorCode) {
        // Both the type and the code are looked up in the same name table for the log.
        HLog.d(TAG,
                "onError: errorType: " + errorType + " description: " + getErrorDescription(errorType) +
                ", errorCode = " + errorCode + " description: " + getErrorDescription(errorCode));
        onResults("");
    }

    /**
     * Log-only names for client error numbers; anything unlisted gives "No description".
     */
    private String getErrorDescription(int errorCode) {
        switch (errorCode) {
            case 131072:
                return "ERROR_CLIENT";
            case 131073:
                return "ERROR_CLIENT_UNKNOWN";
            case 131074:
                return "ERROR_CLIENT_NO_SPEECH";
            case 131075:
                return "ERROR_CLIENT_TOO_SHORT";
            case 131076:
                return "ERROR_CLIENT_TOO_LONG";
            case 131077:
                return "ERROR_CLIENT_JNI_EXCEPTION";
            case 131078:
                return "ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT";
            case 196608:
                return "ERROR_RECORDER";
            case 196609:
                return "ERROR_RECORDER_UNAVAILABLE";
            case 196610:
                return "ERROR_RECORDER_INTERCEPTED";
            case VoiceRecognitionClient.ERROR_NETWORK:
                return "ERROR_NETWORK";
            case VoiceRecognitionClient.ERROR_NETWORK_UNUSABLE:
                return "ERROR_NETWORK_UNUSABLE";
            case 262146:
                return "ERROR_NETWORK_CONNECT_ERROR";
            case 262148:
                return "ERROR_NETWORK_PARSE_ERROR";
            case 262149:
                return "ERROR_NETWORK_TIMEOUT";
            case 327680:
                return "ERROR_SERVER";
            case 339969:
                return "ERROR_SERVER_PARAMETER_ERROR";
            case 339970:
                return "ERROR_SERVER_BACKEND_ERROR";
            case 339971:
                return "ERROR_SERVER_RECOGNITION_ERROR";
            case 339972:
                return "ERROR_SERVER_INVALID_APP_NAME";
            case 339973:
                return "ERROR_SERVER_SPEECH_QUALITY_ERROR";
            case 339974:
                return "ERROR_SERVER_SPEECH_TOO_LONG";
            default:
                return "No description";
        }
    }
}
