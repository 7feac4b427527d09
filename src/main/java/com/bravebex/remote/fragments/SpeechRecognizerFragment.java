/*
 * Shows a microphone with a level equalizer while speech recognition runs, and a speak-again
 * button otherwise; it drives recognition through the default EventBus. startSpeech and stopSpeech
 * post SpeechCommandEvent start and stop commands. Recognition results arrive as the common
 * SpeechResultEvent and are re-posted as the remote package's SpeechResultEvent for other
 * listeners. Event handlers and start/stop only change fields and set stateChanged, and onUpdate
 * then applies the alpha changes, so visuals follow on the next update tick. init must run before
 * events are handled, since it builds the controls that updateButtonStates dereferences and then
 * registers the subscriber.
 */
package com.bravebex.remote.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.keyboard.EqualizerControl;
import com.bravebex.common.events.SpeechCommandEvent;
import com.bravebex.common.events.SpeechResultEvent;
import com.bravebex.common.events.SpeechRmsEvent;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;
import com.bravebex.video.R;

import de.greenrobot.event.EventBus;

public class SpeechRecognizerFragment extends FrameLayout {
    private static final String TAG = SpeechRecognizerFragment.class.getSimpleName();

    private String listeningText;
    private EventBus eventBus = EventBus.getDefault();
    private ButtonControl micButton = null, speakAgainButton = null;
    private EqualizerControl equalizerControl = null;
    /**
     * True from a start command until a finished result arrives or stopSpeech runs; startSpeech
     * does nothing while it is set.
     */
    private boolean recognizing = false;
    /**
     * Lets event handlers defer the visual switch to onUpdate.
     */
    private boolean stateChanged = false;
    /**
     * Latest partial result, kept so stopSpeech can post it as a final result.
     */
    private String recognizedText = null;
    /**
     * Stays 0 unless setTextSizeLimit is called; it is sent with each start command.
     */
    private int sizeLimit;

    public SpeechRecognizerFragment(SceneManager manager, ResourcesManager resManager, final SoundManager soundManager) {
        super(manager, resManager, soundManager);
    }

    @Override
    public void init() {
        super.init();

        ResourcesManager resourcesManager = getResourcesManager();
        final float width = getWidth();
        final float height = getHeight();
        final float x = width / 2, y = height / 2;

        listeningText = getResourcesManager().getString(R.string.listening);

        // The equalizer and both buttons share this size and the frame center, so they overlap and
        // only their alpha decides which one shows.
        final float micSize = 8f;
        {
            equalizerControl = new EqualizerControl();
            ControlsBuilder.setBaseProperties(equalizerControl, x, y, 0f, 0.5f, 0.5f, micSize, micSize);
            equalizerControl.setSprites(
                    resourcesManager.getSprite("waves_white"),
                    resourcesManager.getSprite("waves_orange"));
            equalizerControl.setAlpha(0);
            addControl(equalizerControl);


            final float offset = -0.2f;

            // The mic is display only: uid -1 has no case in onButtonClicked and the button is not
            // clickable.
            micButton = createButton(x, y, offset, micSize, micSize, "mic_normal_img", null, -1);
            micButton.setAlpha(0);
            micButton.setClickable(false);

            // Uid 1 routes clicks on this button to startSpeech.
            speakAgainButton = createButton(
                    x, y,
                    offset,
                    micSize,
                    micSize,
                    "speak_again_normal_img",
                    "speak_again_hover_img",
                    1);

            speakAgainButton.setAlpha(0);
        }

        // recognizing is false here, so the speak-again button starts visible and the mic and
        // equalizer start hidden.
        updateButtonStates();

        try {
            // The registration check keeps a repeated init from registering twice; any failure is
            // logged and the fragment still works without events.
            if (!eventBus.isRegistered(this)) {
                eventBus.register(SpeechRecognizerFragment.this);
            }
        } catch (Exception e) {
            HLog.e(TAG, e);
        }
    }

    @Override
    public void dismiss() {
        // Stops first so that the stop command and any pending partial text are posted while still
        // registered.
        stopSpeech();

        try {
            if (eventBus.isRegistered(SpeechRecognizerFragment.this)) {
                eventBus.unregister(SpeechRecognizerFragment.this);
            }
        } catch (Exception e) {
        }

        super.dismiss();
    }

    /**
     * A partial result such as "hel" keeps recognizedText "hel" with recognizing true. A finished
     * result clears both, since the final text was already forwarded here and stopSpeech must not
     * post it again.
     */
    public void onEvent(final SpeechResultEvent event) {
        HLog.d(TAG, "speech: " + event.result + " finished: " + event.finished);

        eventBus.post(new com.bravebex.remote.events.SpeechResultEvent(event.finished, event.result));

        recognizedText = event.finished ? null : event.result;
        recognizing = !event.finished;

        stateChanged = true;
    }

    @Override
    public void onUpdate(long elapsedMs) {
        super.onUpdate(elapsedMs);
        if(stateChanged) {
            // Cleared before the update, so a change flagged during it is applied on the next
            // tick.
            stateChanged = false;
            updateButtonStates();
        }
    }

    private void updateButtonStates() {
        if (recognizing) {
            speakAgainButton.setAlpha(0f);
            micButton.setAlpha(1f);
            equalizerControl.setAlpha(1f);
        } else {
            speakAgainButton.setAlpha(1f);
            micButton.setAlpha(0f);
            equalizerControl.setAlpha(0f);
        }
    }

    /**
     * Feeds the reported RMS level in dB to the equalizer.
     */
    public void onEvent(final SpeechRmsEvent event) {
        HLog.d(TAG, "RMS LEVEL: " + event.getRmsdB());
        if (equalizerControl != null) {
            equalizerControl.setPowerValue(event.getRmsdB());
        }
    }

    public void startSpeech() {
        // Ignored while already recognizing, and when nothing subscribes to SpeechCommandEvent, in
        // which case no state changes.
        if(!recognizing && eventBus.hasSubscriberForEvent(SpeechCommandEvent.class)) {
            recognizedText = null;
            final Bundle params = new Bundle();
            params.putInt("param_threshold2speechsize", sizeLimit);
            params.putInt("param_thresholdsilence", 4000);
            eventBus.post(new SpeechCommandEvent(SpeechCommandEvent.COMMAND_START, params));
            // Posting the listening text as an unfinished result gives listeners a prompt before
            // any speech arrives.
            eventBus.post(new com.bravebex.remote.events.SpeechResultEvent(false, listeningText));
            recognizing = true;
            stateChanged = true;
        }
    }

    public void stopSpeech() {
        if(recognizing) {
            eventBus.post(new SpeechCommandEvent(SpeechCommandEvent.COMMAND_STOP));
            // A partial result is flushed as a final one; if none was received, only the stop
            // command is posted.
            if(!TextUtils.isEmpty(recognizedText)) {
                eventBus.post(new com.bravebex.remote.events.SpeechResultEvent(true, recognizedText));
            }
            recognizedText = null;
            recognizing = false;
            stateChanged = true;
        }
    }

    private ButtonControl createButton(float x, float y, float z, float width, float height, String normalSpriteName, String activeSpriteName, int buttonId) {
        final ResourcesManager resourcesManager = getResourcesManager();

        final ButtonControl buttonControl = new ButtonControl();
        buttonControl.setUid(buttonId);
        buttonControl.setPivot(0.5f, 0.5f);
        buttonControl.setPosition(x, y, z);
        buttonControl.setSize(width, height);

        if (!TextUtils.isEmpty(normalSpriteName)) {
            final Sprite sprite = resourcesManager.getSprite(normalSpriteName);
            buttonControl.setNormalSprite(sprite);
        }

        if (!TextUtils.isEmpty(activeSpriteName)) {
            final Sprite sprite = resourcesManager.getSprite(activeSpriteName);
            buttonControl.setActiveSprite(sprite);
        }

        buttonControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(final Control clickedControl) {
                onButtonClicked(clickedControl);
            }
        });
        buttonControl.setDisableWhenTransparent(true);
        addControl(buttonControl);
        return buttonControl;
    }

    private void onButtonClicked(final Control clickedControl) {
        switch ((int) clickedControl.getUid()) {
            case 1: {
                startSpeech();
                break;
            }
        }
    }

    /**
     * Read only in startSpeech, so a new limit applies from the next start.
     */
    public void setTextSizeLimit(final int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }
}
