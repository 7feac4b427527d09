/*
 * An abstract action scene that shows a text box on a translucent dark panel above an input
 * control with speech recognition, and passes the final text to the subclass through
 * onInputFinished. Setters fill fields that onCreate copies into the controls, so most options
 * must be set before the scene is created. onStart installs the current skybox only when asked and
 * none exists, and onStop removes only a skybox this scene installed. The action bar lists home,
 * back and tutorial buttons by their visibility flags. A tutorial provider, when set, supplies the
 * tutorial scene and makes isTutorialShown report false once.
 */
package com.bravebex.common.scenes;

import com.bravebex.common.R;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.keyboard.UserInputControl;
import com.bravebex.common.events.SpeechCommandEvent;
import com.bravebex.common.fragments.SpeechRecognitionFragment;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.Scene;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;

import java.util.ArrayList;

public abstract class SimpleInputScene extends ActionsScene {
    private static final String TAG        = SimpleInputScene.class.getSimpleName();

    /**
     * Action ids given to each ActionItem and matched again in onActionClicked, so they must stay
     * distinct.
     */
    private static final int ACTION_HOME = 0;
    private static final int ACTION_BACK = 1;
    private static final int ACTION_SHOW_TUTORIAL = 2;

    // -100 means "not set": the input control keeps its own default
    protected int speechInputProp = SpeechCommandEvent.PROP_UNKNOWN;
    /**
     * Set by setTutorialProvider and cleared by the first isTutorialShown call, which makes the
     * tutorial a one-shot.
     */
    protected boolean withTutorialScene = false;
    protected boolean withCompleteButtonOnVoiceInput = true;
    protected boolean startSpeechRecognitionAutomatically = false;
    /**
     * True only between an onStart that installed a skybox and the next onStop, so onStop never
     * clears a skybox another scene set.
     */
    protected boolean isSkyboxAdded = false;

    protected String initText = null;
    protected String completeButtonText = null;

    protected RectangleControl background = null;
    protected UserInputControl userInput = null;
    protected TextboxControl inputTextbox = null;

    /**
     * Read in onStart, so a change takes effect on the next start.
     */
    private boolean withSkybox = false;
    private boolean backActionButtonIsVisible = true;
    private boolean homeActionButtonIsVisible = false;
    private boolean showTutorialActionButtonIsVisible = false;

    private ITutorialProvider tutorialProvider = null;

    public SimpleInputScene(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setStartSpeechRecognitionAutomatically(final boolean startSpeechRecognitionAutomatically) {
        this.startSpeechRecognitionAutomatically = startSpeechRecognitionAutomatically;
    }

    public void setWithSkybox(final boolean withSkybox) {
        this.withSkybox = withSkybox;
    }

    /**
     * A non-null provider turns on both the tutorial flag and the tutorial button, and null turns
     * both off. A later setShowTutorialActionButtonIsVisible call overrides only the button, so
     * call order matters.
     */
    public void setTutorialProvider(final ITutorialProvider tutorialProvider) {
        this.withTutorialScene = tutorialProvider != null;
        this.showTutorialActionButtonIsVisible = tutorialProvider != null;
        this.tutorialProvider = tutorialProvider;
    }

    public void setBackActionButtonIsVisible(final boolean backActionButtonIsVisible) {
        this.backActionButtonIsVisible = backActionButtonIsVisible;
    }

    public void setHomeActionButtonIsVisible(final boolean homeActionButtonIsVisible) {
        this.homeActionButtonIsVisible = homeActionButtonIsVisible;
    }

    public void setShowTutorialActionButtonIsVisible(final boolean showTutorialActionButtonIsVisible) {
        this.showTutorialActionButtonIsVisible = showTutorialActionButtonIsVisible;
    }

    /**
     * Read only in onCreate, so calling this after creation does not change the shown text. The
     * same holds for the complete-button text, voice-input visibility, auto-start and speech
     * property setters.
     */
    public void setInitText(final String initText) {
        this.initText = initText;
    }

    public void setCompleteButtonText(final String completeButtonText) {
        this.completeButtonText = completeButtonText;
    }

    public void setCompleteButtonOnVoiceInputVisibility(final boolean isVisible) {
        this.withCompleteButtonOnVoiceInput = isVisible;
    }

    public void setSpeechInputProp(final int speechInputProp) {
        this.speechInputProp = speechInputProp;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        HLog.d(TAG, "onCreate");

        setRangeY(1.5707964f);

        background = new RectangleControl();
        background.setColor(0.0f, 0.0f, 0.0f);
        background.setAlpha(0.6f);
        background.setPivot(0.5f, 0.5f);
        background.setSize(33, 25);
        background.setZ(2f);
        addControl(background);

        inputTextbox = new TextboxControl();
        inputTextbox.setPivot(0.0f, 0.0f);
        // With pivot (0,0) at x -10 and width 20, the box spans x from -10 to 10. That is centered
        // and as wide as the input control below.
        inputTextbox.setPosition(-10.0f, -9.0f, 0.0f);
        inputTextbox.setSize(20, 2);
        // The text is cleared first and replaced only when initText is non-null, so null leaves
        // the box empty.
        inputTextbox.setText("");
        inputTextbox.setGravityCenter();
        inputTextbox.setTextColor(0xffffffff);
        // The cursor is red while the user edits. onInputFinish sets it to 0, which is fully
        // transparent in ARGB, and onTextChange brings the red back.
        inputTextbox.setCursorColor(0xffff0000);
        inputTextbox.setBackgroundColor(0x44ffffff);
        if (initText != null) {
            inputTextbox.setText(initText);
        }

        addControl(inputTextbox);

        // The control gets the scene's own managers. Its options are copied from the fields at
        // this point, so setter calls after onCreate do not reach it.
        userInput = new UserInputControl(sceneManager, resourcesManager, soundManager);
        userInput.setSize(20, 10);
        userInput.setY(1);
        userInput.setCompleteButtonOnVoiceInputVisibility(withCompleteButtonOnVoiceInput);
        userInput.setStartSpeechRecognitionAutomatically(startSpeechRecognitionAutomatically);

        // Null keeps the control's own button label.
        if (completeButtonText != null) {
            userInput.setCompleteButtonText(completeButtonText);
        }

        // Permission requests from speech recognition go to the scene manager with this scene as
        // the owner.
        userInput.setShowPermissionsListener(new SpeechRecognitionFragment.ShowPermissionsListener() {
            @Override
            public void onShowPermissionsDialogue() {
                sceneManager.showPermissionDialog(SimpleInputScene.this);
            }
        });
        userInput.setUserInputListener(new UserInputControl.UserInputListener() {
            @Override
            public void onInputFinish(final String result) {
                // The cursor is hidden before the subclass gets the result, so the box already
                // looks finished whatever the subclass does next.
                inputTextbox.setCursorColor(0);
                onInputFinished(result);
            }

            @Override
            public void onTextChange(final String text) {
                // The textbox mirrors the control's text on every change, not only when input
                // finishes, and typing shows the cursor again.
                inputTextbox.setCursorColor(0xffff0000);
                inputTextbox.setText(text);
            }
        });

        // Only a value that was actually set is forwarded; otherwise the control keeps its own
        // default.
        if (speechInputProp != SpeechCommandEvent.PROP_UNKNOWN) {
            userInput.setSpeechInputProp(speechInputProp);
        }

        addControl(userInput);
    }


    @Override
    public void onStart() {
        super.onStart();

        HLog.d(TAG, "onStart");

        // If a skybox already exists, nothing is set and the flag stays false, so onStop later
        // leaves that skybox alone.
        if (withSkybox && !sceneManager.hasSkybox()) {
            isSkyboxAdded = true;
            getSceneManager().setSkybox(getResourcesManager().getCurrentSkybox());
        }

        // The scene starts fully transparent and fades toward alpha 1 through the target alpha.
        this.setAlpha(0.0F);
        this.setTargetAlpha(1.0f);
    }

    @Override
    public void onStop() {
        super.onStop();

        HLog.d(TAG, "onStop");

        // The flag is reset before the skybox is cleared, so a second onStop does nothing.
        if (isSkyboxAdded) {
            isSkyboxAdded = false;
            getSceneManager().setSkybox(null);
        }
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        // Buttons appear in the order home, back, tutorial. With every flag false the list is
        // empty.
        final ArrayList<ActionItem> result = new ArrayList<ActionItem>();

        if (homeActionButtonIsVisible) {
            result.add(new ActionItem(ACTION_HOME, R.drawable.home_normal, R.drawable.home_pressed, getString(R.string.actionbar_home)));
        }

        if (backActionButtonIsVisible) {
            result.add(new ActionItem(ACTION_BACK, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));
        }

        if (showTutorialActionButtonIsVisible) {
            result.add(new ActionItem(ACTION_SHOW_TUTORIAL, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed,
                    getString(R.string.actionbar_tutorial)));
        }

        return result;
    }

    @Override
    public void onActionClicked(int action) {
        super.onActionClicked(action);
        switch (action) {
            // Home and back both call onBack, so in this scene home acts the same as back.
            case ACTION_HOME:
            case ACTION_BACK:
                onBack();
                break;
            // Ids other than the three constants run only the super handler.
            case ACTION_SHOW_TUTORIAL:
                showTutorial();
                break;
        }
    }

    /**
     * Called with the control's final text each time the control reports that input is finished.
     */
    public abstract void onInputFinished(String result);

    @Override
    public boolean isTutorialShown() {
        // With a provider, the first call returns false and clears the flag; every later call
        // returns true. Without a provider, the result is always true.
        if (withTutorialScene) {
            withTutorialScene = false;
            return false;
        } else {
            return true;
        }
    }

    @Override
    public Scene getTutorial() {
        // Without a provider, the tutorial comes from the superclass.
        return tutorialProvider != null ? tutorialProvider.getTutorialScene() : super.getTutorial();
    }

}
