/*
 * Collects scene options through chained calls and then builds an anonymous SimpleInputScene that
 * passes the result to a listener and can dismiss itself. build copies every option into the
 * scene's setters before returning it. Defaults differ from the scene's own: the back button stays
 * hidden here unless withBackActionButton is called, even though the scene shows it by default.
 */
package com.bravebex.common.scenes;

import com.bravebex.common.events.SpeechCommandEvent;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

public class SimpleInputSceneBuilder {
    // -100 means "not set": the scene keeps its own default
    private int speechInputProp = SpeechCommandEvent.PROP_UNKNOWN;
    private boolean withSkybox = false;
    /**
     * The built scene reads this builder field each time input finishes, so calling
     * dismissOnFinish after build still affects scenes this builder already made.
     */
    private boolean needDismissOnFinish = false;
    /**
     * build always passes this value, so it overrides the scene's default of true.
     */
    private boolean backActionButtonIsVisible = false;
    private boolean homeActionButtonIsVisible = false;
    private boolean startSpeechRecognitionAutomatically = false;
    private boolean withCompleteButtonOnVoiceInput = true;

    private String initText = null;
    private String completionButtonText = null;
    private ITutorialProvider tutorialProvider = null;


    /**
     * Each call returns a fresh builder with default options.
     */
    public static SimpleInputSceneBuilder getBuilder() {
        return new SimpleInputSceneBuilder();
    }

    public SimpleInputSceneBuilder withSkybox() {
        withSkybox = true;
        return this;
    }
    public SimpleInputSceneBuilder dismissOnFinish() {
        needDismissOnFinish = true;
        return this;
    }

    public SimpleInputSceneBuilder withInitText(final String text) {
        initText = text;
        return this;
    }

    public SimpleInputSceneBuilder withCompletionButtonText(final String text) {
        completionButtonText = text;
        return this;
    }

    /**
     * Null, the default, leaves the scene with no tutorial flag and no tutorial button.
     */
    public SimpleInputSceneBuilder withTutorial(final ITutorialProvider tutorialProvider) {
        this.tutorialProvider = tutorialProvider;
        return this;
    }

    public SimpleInputSceneBuilder withHomeActionButton() {
        homeActionButtonIsVisible = true;
        return this;
    }

    public SimpleInputSceneBuilder withBackActionButton() {
        backActionButtonIsVisible = true;
        return this;
    }

    public SimpleInputSceneBuilder withStartSpeechRecognitionAutomatically() {
        startSpeechRecognitionAutomatically = true;
        return this;
    }

    public SimpleInputSceneBuilder withoutCompleteButtonOnVoiceInput() {
        withCompleteButtonOnVoiceInput = false;
        return this;
    }

    /**
     * Passing PROP_UNKNOWN is the same as not calling this, because build skips that value.
     */
    public SimpleInputSceneBuilder withSpeechInputProp(final int inputProp) {
        this.speechInputProp = inputProp;
        return this;
    }

    public SimpleInputScene build(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager, final InputFinishListener listener) {
        SimpleInputScene scene = new SimpleInputScene(sceneManager, resourcesManager, soundManager) {
            @Override
            public void onInputFinished(final String result) {
                // The listener must be non-null, and it runs before any dismiss, so it still sees
                // a live scene.
                listener.onInputFinish(result);
                if (needDismissOnFinish) {
                    dismiss();
                }
            }
        };
        // Apart from the dismiss flag, options are copied here, so changing the builder after
        // build does not reach this scene.
        scene.setWithSkybox(withSkybox);
        scene.setInitText(initText);
        scene.setCompleteButtonText(completionButtonText);
        scene.setTutorialProvider(tutorialProvider);
        scene.setHomeActionButtonIsVisible(homeActionButtonIsVisible);
        scene.setBackActionButtonIsVisible(backActionButtonIsVisible);
        scene.setCompleteButtonOnVoiceInputVisibility(withCompleteButtonOnVoiceInput);
        scene.setStartSpeechRecognitionAutomatically(startSpeechRecognitionAutomatically);
        // The unset value is not passed, so the scene keeps its own default.
        if (speechInputProp != SpeechCommandEvent.PROP_UNKNOWN) {
            scene.setSpeechInputProp(speechInputProp);
        }
        return scene;
    }


    /**
     * Receives the finished text from a scene made by build.
     */
    public interface InputFinishListener {
        void onInputFinish(String result);
    }

}
