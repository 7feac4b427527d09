/*
 * Shows a voice-input panel and drives a speech recognizer only by posting SpeechCommandEvent
 * objects to an EventBus and receiving SpeechResultEvent and SpeechRmsEvent back. init builds the
 * equalizer, microphone image, speak-again button, label and completion button, then registers the
 * fragment on the bus; dismiss stops listening and unregisters. The result handler records state
 * in listening and lastResult and raises needUpdateUI, and onUpdate applies the change on the next
 * frame through updateUI. startSpeech needs the audio-record permission, an idle state and a
 * command subscriber, and stopSpeech posts the last partial result again as a finished one.
 */
package com.bravebex.common.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bravebex.common.R;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.controls.keyboard.EqualizerControl;
import com.bravebex.common.events.SpeechCommandEvent;
import com.bravebex.common.events.SpeechResultEvent;
import com.bravebex.common.events.SpeechRmsEvent;
import com.bravebex.common.fragments.keyboard.LanguageProvider;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

public class SpeechRecognitionFragment extends FrameLayout {
    /**
     * Callbacks for the owner: onInputComplete when the completion button is clicked, and
     * onSpeechRecognitionResult for every SpeechResultEvent received from the bus, partial or
     * finished.
     */
    public interface SpeechRecognitionListener {
        void onInputComplete();
        void onSpeechRecognitionResult(SpeechResultEvent event);
    }

    /**
     * Lets the owner replace the scene manager's permission dialog, shown when speak-again is
     * clicked without RECORD_AUDIO.
     */
    public interface ShowPermissionsListener {
        void onShowPermissionsDialogue();
    }

    private static final String TAG = SpeechRecognitionFragment.class.getSimpleName();
    /**
     * Uids given to buttons so actionClick can tell them apart; the microphone image gets -1 and
     * matches no case.
     */
    private static final int BUTTON_ID_SPEEK_AGAIN = 1;
    private static final int BUTTON_ID_COMPLETE = 2;

    private static final float XXBLOCK = 0.65f;
    private static final float BLOCK = XXBLOCK * 2;
    private static final float MARGIN = 0.1f;

    private SpeechRecognitionListener speechRecognitionListener = null;
    private ShowPermissionsListener showPermissionsListener = null;
    private ButtonControl speakNowControl = null;
    private ButtonControl speakAgainButton = null;
    private ViewControl completionButton = null;
    private EqualizerControl equalizerControl = null;
    private TextboxControl speakLabel = null;
    private LanguageProvider languageProvider = null;

    /**
     * True from a start command until a finished result or stopSpeech; it blocks a second
     * startSpeech and picks the layout in updateUI.
     */
    private boolean listening = false;
    /**
     * Raised by the result handler and by start/stop, consumed once per frame in onUpdate, so
     * control changes happen only from the update loop.
     */
    private boolean needUpdateUI = false;
    private boolean isCompleteButtonVisible = true;
    /**
     * Text of the latest partial result while listening; reset to null on start, on stop and on a
     * finished result.
     */
    private String lastResult = null;
    private String completeButtonText = "Submit";
    /**
     * Sent as param_threshold2speechsize with each start command.
     */
    private int textSizeLimit = 100;
    private int inputProp = SpeechCommandEvent.PROP_SEARCH;

    private EventBus eventBus;

    public SpeechRecognitionFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager, EventBus eventBus) {
        super(sceneManager, resourcesManager, soundManager);
        this.eventBus = eventBus;
    }

    /**
     * Uses the process-wide default bus, so commands reach whatever subscribes to it.
     */
    public SpeechRecognitionFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        this(sceneManager, resourcesManager, soundManager, EventBus.getDefault());
    }

    /**
     * Goes through the same click path as a user press, ending in onInputComplete;
     * completionButton exists only after init.
     */
    public void completeInput() {
        completionButton.click();
    }

    public void setSpeechRecognitionListener(SpeechRecognitionListener resultListener) {
        speechRecognitionListener = resultListener;
    }

    public void setShowPermissionsListener(ShowPermissionsListener showPermissionsListener) {
        this.showPermissionsListener = showPermissionsListener;
    }

    public void setLanguageProvider(LanguageProvider languageProvider) {
        this.languageProvider = languageProvider;
    }

    /**
     * Read only in init, so it must be set before init to change the label.
     */
    public void setCompleteButtonText(String text) {
        completeButtonText = text;
    }

    /**
     * Kept for init and also applied at once if the button already exists.
     */
    public void setCompleteButtonVisibility(boolean isVisible) {
        isCompleteButtonVisible = isVisible;

        if(completionButton != null) {
            completionButton.setVisible(isVisible);
        }
    }

    /**
     * Sent as param_prop with the next start command.
     */
    public void setInputProp(int inputProp) {
        this.inputProp = inputProp;
    }

    @Override
    public void init() {
        super.init();

        float cx = getWidth() / 2;
        float cy = getHeight() / 2;
        ResourcesManager resMgr = getResourcesManager();

        equalizerControl = new EqualizerControl();
        ControlsBuilder.setBaseProperties(equalizerControl, cx, cy,0, 1 / 2f, 1 / 2f, 8f, 8f);
        equalizerControl.setSprites(resMgr.getSprite("waves_white"), resMgr.getSprite("waves_orange"));
        addControl(equalizerControl);

        // The microphone image has no active sprite and no click handling that matters; it stays
        // transparent and only turns opaque while listening.
        speakNowControl = createButton(cx, cy, -0.2f, 2f, 2f, "mic_normal_img", null, -1);
        speakNowControl.setAlpha(0f);
        speakNowControl.setClickable(false);

        speakAgainButton = createButton(cx, cy, -0.2f, 4f, 4f, "speak_again_normal_img",
                "speak_again_hover_img", BUTTON_ID_SPEEK_AGAIN);
        speakAgainButton.setAlpha(0f);

        // The label goes under whichever of the speak-again button and the equalizer reaches
        // lower.
        float speakLabelY = Math.max(speakAgainButton.getBottom(), equalizerControl.getBottom());

        speakLabel = new TextboxControl();
        ControlsBuilder.setBaseProperties(speakLabel, cx, speakLabelY, 0, 1 / 2f, 1 / 2f, 15f, 1);
        speakLabel.setGravityCenter();
        speakLabel.setBackgroundColor(0);
        addControl(speakLabel);

        float button_y = speakLabel.getBottom() + 1.7f;

        completionButton = createTextButton(cx, button_y, 6f, 1.4f, 18, completeButtonText,
                R.drawable.button_orange_background, BUTTON_ID_COMPLETE);
        // createTextButton sets pivot (0,0) for positioning; switching to the centre here keeps
        // the button centred on cx.
        completionButton.setPivot(0.5f, 0.5f);
        completionButton.setVisible(isCompleteButtonVisible);

        // Applies the layout for the current listening state, which is the idle layout on a first
        // init.
        updateUI();

        try {
            // The isRegistered check keeps a repeated init from registering twice; a failed
            // register is only logged, and the fragment then gets no speech events.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        } catch (Exception e) {
            HLog.e(TAG, e);
        }
    }

    @Override
    public void dismiss() {
        // Stops first, while still registered, so the final result that stopSpeech posts also
        // reaches onEvent and the listener.
        stopSpeech();

        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        } catch (Exception e) {}

        super.dismiss();
    }

    /**
     * Called by EventBus for each recognition result. The listener is told first; then a finished
     * result clears lastResult and listening, while a partial one keeps listening true and stores
     * its text for stopSpeech.
     */
    public void onEvent(SpeechResultEvent event) {
        HLog.d(TAG, "speech: " + event.result + " finished: " + event.finished);

        if (speechRecognitionListener != null) {
            speechRecognitionListener.onSpeechRecognitionResult(event);
        }

        lastResult = event.finished ? null : event.result;
        listening = !event.finished;
        needUpdateUI = true;
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        // Cleared before updateUI so a flag raised during the update is kept for the next frame.
        if (needUpdateUI) {
            needUpdateUI = false;
            updateUI();
        }
    }
    
    /**
     * Listening shows the opaque microphone, the equalizer and the speak-now text; idle shows the
     * opaque speak-again button and the click-to-speak text. Both buttons are toggled by alpha,
     * not visibility.
     */
    private void updateUI() {
        if (listening) {
            speakAgainButton.setAlpha(0f);
            speakNowControl.setAlpha(1f);
            equalizerControl.setVisible(true);
            speakLabel.setText(getResourcesManager().getString(R.string.speak_now_label));
        } else {
            speakAgainButton.setAlpha(1f);
            speakNowControl.setAlpha(0f);
            equalizerControl.setVisible(false);
            speakLabel.setText(getResourcesManager().getString(R.string.click_to_voice_input_label));
        }
    }

    /**
     * Applied straight to the equalizer, not deferred through needUpdateUI; the null check covers
     * events that arrive before init.
     */
    public void onEvent(SpeechRmsEvent event) {
        HLog.d(TAG, "RMS LEVEL: " + event.getRmsdB());

        if (equalizerControl != null) {
            equalizerControl.setPowerValue(event.getRmsdB());
        }
    }

    /**
     * Only posts the command; the recognizer itself belongs to whichever subscriber handles it.
     */
    public void initSpeachRecognizer() {
        eventBus.post(new SpeechCommandEvent(SpeechCommandEvent.COMMAND_INITIALIZE));
    }

    public void startSpeech() {
        // All three must hold: RECORD_AUDIO granted, not listening, and at least one
        // SpeechCommandEvent subscriber; otherwise nothing is posted and the state stays as it
        // was.
        if (hasPermission() && !listening && eventBus.hasSubscriberForEvent(SpeechCommandEvent.class)) {
            lastResult = null;

            Bundle args = new Bundle();
            args.putInt("param_threshold2speechsize", textSizeLimit);
            // The silence threshold is fixed here; the language entry is added only when a
            // provider is set.
            args.putInt("param_thresholdsilence", 4000);
            args.putInt("param_prop", inputProp);

            if (languageProvider != null) {
                args.putInt("param_language", languageProvider.getCurrentLanguage());
            }

            eventBus.post(new SpeechCommandEvent(SpeechCommandEvent.COMMAND_START, args));

            listening = true;
            needUpdateUI = true;
        }
    }

    public void stopSpeech() {
        // Does nothing unless listening. Example: after a partial result "hello", it posts STOP,
        // then ("hello", true), which onEvent and the listener treat as the final result.
        if (listening) {
            eventBus.post(new SpeechCommandEvent(SpeechCommandEvent.COMMAND_STOP));

            if (!TextUtils.isEmpty(lastResult)) {
                eventBus.post(new SpeechResultEvent(lastResult, true));
            }

            // Repeats the reset in case no final result was posted or this fragment is not
            // registered.
            lastResult = null;
            listening = false;
            needUpdateUI = true;
        }
    }

    /**
     * Only posts the release; initSpeachRecognizer must be called again before the recognizer is
     * used.
     */
    public void releaseSpeechRecognizer() {
        eventBus.post(new SpeechCommandEvent(SpeechCommandEvent.COMMAND_RELEASE));
    }

    /**
     * Builds a centred button, sets sprites only for non-empty names, routes clicks to actionClick
     * and adds it to this frame.
     */
    private ButtonControl createButton(float x, float y, float z, float w, float h, String icon_normal,
            String  icon_active, int buttonId) {
        ResourcesManager resourceManager = getResourcesManager();
        ButtonControl buttonControl = new ButtonControl();
        buttonControl.setUid(buttonId);
        buttonControl.setPivot(0.5f, 0.5f);
        buttonControl.setPosition(x, y, z);
        buttonControl.setSize(w, h);

        if (!TextUtils.isEmpty(icon_normal)) {
            buttonControl.setNormalSprite(resourceManager.getSprite(icon_normal));
        }

        if (!TextUtils.isEmpty(icon_active)) {
            buttonControl.setActiveSprite(resourceManager.getSprite(icon_active));
        }

        buttonControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                SpeechRecognitionFragment.this.actionClick(control);
            }
        });

        addControl(buttonControl);

        return buttonControl;
    }

    /**
     * Dispatches on uid. Speak-again without RECORD_AUDIO asks for permission through the owner's
     * listener, or the scene manager if none is set; with permission it starts listening. Other
     * uids such as -1 are ignored.
     */
    private void actionClick(Control control) {
        switch ((int)control.getUid()) {
            case BUTTON_ID_COMPLETE:
                if(null != speechRecognitionListener) {
                    speechRecognitionListener.onInputComplete();
                }
                break;
            case BUTTON_ID_SPEEK_AGAIN:
                if (!hasPermission()) {
                    if (showPermissionsListener != null) {
                        showPermissionsListener.onShowPermissionsDialogue();
                    } else {
                        getSceneManager().showPermissionDialog();
                    }
                } else {
                    startSpeech();
                }
                break;
        }
    }

    /**
     * Inflates simple_button and styles it once the view exists; pressed state follows focus, so a
     * focused button looks pressed.
     */
    private ViewControl createTextButton(float x, float y, float w, float h, final float text_size,
            final String title, @DrawableRes final int backgroundId,
            int id) {
        final ViewControl viewControl = new ViewControl(getResourcesManager());
        viewControl.setPivot(0f, 0f);
        viewControl.setFixedSize(w, h);
        viewControl.setPosition(x, y, 0);
        viewControl.setUid(id);
        viewControl.setLayoutId(R.layout.simple_button);
        viewControl.setOnInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                // Text size is in raw pixels, e.g. 18 px for the completion button, not scaled sp.
                view.setBackgroundResource(backgroundId);
                TextView textView = (TextView) view.findViewById(R.id.title);
                textView.setText(title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
                viewControl.invalidateView();
            }
        });

        viewControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                SpeechRecognitionFragment.this.actionClick(control);
            }
        });
        viewControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                // The view is redrawn only when the pressed state actually changes.
                if (!viewControl.isPressed()) {
                    viewControl.setPressed(true);
                    viewControl.invalidateView();
                }
            }

            @Override
            public void onControlUnfocused(Control control) {
                if (viewControl.isPressed()) {
                    viewControl.setPressed(false);
                    viewControl.invalidateView();
                }
            }
        });
        viewControl.invalidateView();
        // Lets a hidden or faded completion button stop taking input.
        viewControl.setDisableWhenTransparent(true);
        addControl(viewControl);

        return viewControl;
    }

    /**
     * Read at the next startSpeech.
     */
    public void setTextSizeLimit(int textSizeLimit) {
        this.textSizeLimit = textSizeLimit;
    }

    /**
     * Checked on every call, so a permission granted later takes effect without re-creating the
     * fragment.
     */
    private boolean hasPermission(){
        int audioRecRes = ContextCompat.checkSelfPermission(getResourcesManager().getContext(), Manifest.permission.RECORD_AUDIO);
        return audioRecRes == PackageManager.PERMISSION_GRANTED;
    }
}
