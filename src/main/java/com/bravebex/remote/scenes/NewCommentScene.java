/*
 * Shows a 21 by 18 panel for composing a comment of at most 140 characters, filled either from a
 * UserInputControl (typing and speech) or from SpeechResultEvent posts on the default EventBus.
 * Every text change goes through setCommentText, which cuts the text to 140 characters, recolours
 * it, refreshes the counter and shows or hides the clear and submit buttons. Submitting passes the
 * text and the selected emotion to an OnCommentComposedListener and sets closeRequested, and
 * onUpdate dismisses the scene on the next frame. The header's view inflation and an
 * AuthenticatedEvent can arrive in either order, and both call updateProfile, which acts only once
 * both have happened.
 */
package com.bravebex.remote.scenes;

import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.controls.keyboard.UserInputControl;
import com.bravebex.common.framework.ActionsScene;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.events.SpeechResultEvent;
import com.bravebex.security.AuthenticationHelpers;
import com.bravebex.video.R;
import com.bravebex.video.components.ImageLoaderByViewId;

import de.greenrobot.event.EventBus;

import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.fragments.EmotionsFragment;
import in.bravebex.social.model.ProfileItem;
import in.bravebex.social.views.CircleImageView;

import java.util.ArrayList;

public class NewCommentScene extends ActionsScene implements UserInputControl.UserInputListener {
    protected final EventBus eventBus = EventBus.getDefault();
    /**
     * Set from click handlers and read only in onUpdate, so dismissal runs from the frame update
     * and not inside a click callback.
     */
    private boolean closeRequested = false;
    /**
     * Read once in onCreate and reused by setCommentText each time the counter is redrawn.
     */
    private String charsLeftFormat = null;

    private UserInputControl inputControl;
    private TextboxControl charsLeftText = null;
    private ViewControl clearButton = null;
    private ViewControl submitButton = null;
    /**
     * These views stay null until the header layout inflates, which is why updateProfile checks
     * them.
     */
    private CircleImageView avatarView = null;
    private TextboxControl commentText = null;
    private TextView hintTextView = null;
    private TextView fullNameView = null;
    private ViewControl headerControl;
    private ViewControl hintControl = null;
    private EmotionsFragment emotionsFragment;

    /**
     * Stays null until an AuthenticatedEvent with loaded status passes the canComment check.
     */
    private ProfileItem profile = null;
    private OnCommentComposedListener listener = null;
    private ImageLoaderByViewId imageLoader;

    public NewCommentScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        // onCreate reads these dimensions back to lay out every control relative to the panel's
        // centre.
        setSize(21, 18);
        imageLoader = new ImageLoaderByViewId(resourcesManager, R.id.image);
        imageLoader.setPreviewWidth(256);
        imageLoader.setPreviewHeight(256);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final float sceneWidth = getWidth();
        final float sceneHeight = getHeight();
        setRangeY(1.5707964f);
        setRangeX(PI2);
        setRangeZ(PI2);

        Control closeLabel;

        // Starting at minus half the width and height puts the panel's centre on the scene origin.
        final RectangleControl background = createRectangle(-sceneWidth / 2, -sceneHeight / 2, 0.2f, sceneWidth, sceneHeight);
        background.setClickable(true);
        background.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control sender) {
                // swallows clicks so they don't reach controls behind the panel
            }
        });

        // A 3-unit-high strip 0.3 beyond the background's bottom edge. Auto-click means it fires
        // without an explicit press.
        final RectangleControl closeRect = createRectangle(-sceneWidth / 2, background.getBottom() + 0.3f, 0.2f, sceneWidth , 3f);
        closeRect.setAutoClick(true);
        closeRect.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control sender) {
                // Only the flag is set here, and onUpdate performs the dismissal.
                closeRequested = true;
            }
        });
        closeLabel = createTextbox(0.0f, -0.1f, 0.8f, getString(R.string.click_to_close));
        // Moves the label to the strip's vertical middle. With x at 0 and the textbox pivot at
        // 0.5, it is also centred horizontally.
        closeLabel.setPosition(0.0f, closeRect.getTop() + closeRect.getHeight()/2, 0f);
        closeLabel.setClickable(false);
        closeLabel.setFocusable(false);

        // The reference line sits 2.6 units inside the bottom edge, and the submit button is
        // placed 0.5 from it.
        final float userInputY = background.getBottom() - 1.3f - 1.3f;

        commentText = new TextboxControl();
        commentText.setPivot(0.0f, 0.5f);
        commentText.setTextColor(Color.WHITE);
        commentText.setCursorColor(0xFFF68A1F);
        // With the scene width of 21, the left edge lands at -10.5 + 4.5 = -6, and the line sits 3
        // units from the panel top.
        commentText.setPosition(-sceneWidth / 2 + 4.5f, background.getTop() + 4.5f - 1.5f, -0.2f);
        // Width 21 - 10 = 11 units, which leaves room for the clear button on the right.
        commentText.setSize(sceneWidth - 10f, 1.0f);
        addControl(commentText);

        charsLeftFormat = getString(R.string.chars_left);
        // The pivot set on the next line right-aligns the counter 0.5 units inside the panel's
        // right edge.
        charsLeftText = createTextbox(sceneWidth / 2 - 0.5f, background.getTop() + 0.9f, 1.0f, String.format(charsLeftFormat, getRemainingChars()));
        charsLeftText.setPivot(1f, 0f);

        // Uid 0 routes clicks to the clear branch of onButtonClick. The button starts invisible
        // until setCommentText shows it for real text.
        clearButton = createButton(sceneWidth / 2 - 1.0f, background.getTop() + 4.5f - 2.2f, 3.5f, 1f, 14f, getString(R.string.clear_button), R.drawable.button_dark_background, 0);
        clearButton.setPivot(1f, 0f);
        clearButton.setSortIndex(10);
        clearButton.setAlpha(0f);

        // Uid 1 marks the submit button for both onButtonClick and the short-comment hint in
        // handleFocusChange.
        submitButton = createButton(0f, userInputY + 0.5f, 6f, 1.4f, 18f, getString(R.string.submit_button), R.drawable.button_orange_background, 1);
        submitButton.setSortIndex(100);
        submitButton.setPivot(0.5f, 0.5f);
        submitButton.setAlpha(0f);

        inputControl = new UserInputControl(sceneManager, resourcesManager, soundManager, eventBus);
        inputControl.setSize(20f, 10f);
        inputControl.setPosition(0f, 1.4f, 0f);
        inputControl.setStartSpeechRecognitionAutomatically(true);
        inputControl.setSortIndex(50);
        // Typing and completed input come back through onTextChange and onInputFinish.
        inputControl.setUserInputListener(this);
        inputControl.setScale(0.8f);
        inputControl.setCompleteButtonOnVoiceInputVisibility(false);

        addControl(inputControl);

        emotionsFragment = new EmotionsFragment(sceneManager, resourcesManager, soundManager);
        emotionsFragment.setSize(sceneWidth, 1.6f);
        // Placed at top + 4.5, directly below the 4.5-tall header.
        emotionsFragment.setPosition(-sceneWidth / 2, background.getTop() + 4.5f, -0.2f);
        emotionsFragment.setSortIndex(50);
        emotionsFragment.setHintSize(2.6f, 1.2f);
        emotionsFragment.setHintTextSize(18f);
        addControl(emotionsFragment);

        headerControl = new ViewControl(getResourcesManager());
        headerControl.setLayoutId(R.layout.compose_message_header);
        headerControl.setFixedSize(sceneWidth, 4.5f);
        headerControl.setPivot(0.0f, 0.0f);
        headerControl.setPosition(-sceneWidth / 2, background.getTop(), 0.0f);
        // Besides capturing the header views, this calls updateProfile, which covers a profile
        // that arrived before inflation.
        headerControl.setOnInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                avatarView = (CircleImageView)view.findViewById(R.id.image);
                fullNameView = (TextView)view.findViewById(R.id.fullName);
                updateProfile();
            }
        });
        addControl(headerControl);

        hintControl = createHintControl();
        // Hidden until the submit button gains focus with too little text.
        hintControl.setAlpha(0f);
    }

    public void setCommentText(String newText, boolean isHint) {
        // Partial text, such as unfinished speech, is drawn grey; final text is drawn white.
        final int color = isHint ? 0xFFAAAAAA : 0xFFFFFFFF;
        commentText.setTextColor(color);
        // 0x000000 has zero alpha, so the cursor disappears while partial text is shown.
        commentText.setCursorColor(isHint ? 0x000000 : 0xFFF68A1F);

        if (TextUtils.isEmpty(newText)) {
            newText = "";
        }
        // For example, a 150-character speech result keeps only its first 140 characters.
        if (newText.length() > 140) {
            newText = newText.substring(0, 140);
        }
        commentText.setText(newText);

        // Partial text always shows 140. Final text shows 140 minus its length, so 25 characters
        // shows 115.
        charsLeftText.setText(String.format(charsLeftFormat, isHint ? 140 : getRemainingChars()));

        // Submit visibility follows only isHint, so submit stays visible for empty final text. The
        // focus check then makes it unclickable.
        final boolean hideClear = isHint || TextUtils.isEmpty(newText);
        clearButton.setAlpha(hideClear ? 0f : 1f);
        submitButton.setAlpha(isHint ? 0f : 1f);
    }

    private int getRemainingChars() {
        // Clamped at zero so the counter cannot show a negative number.
        return Math.max(0, 140 - commentText.getText().length());
    }

    private void updateProfile() {
        // Called both from header inflation and from the auth event, and proceeds only when both
        // have happened.
        if (profile != null && headerControl != null && avatarView != null && fullNameView != null) {
            fullNameView.setText(profile.getUsername());
            // The loader was built for R.id.image, so the avatar is found inside the header's
            // inflated view.
            imageLoader.requestImage(headerControl, profile.getAvatarUrl());
            headerControl.invalidateView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Sticky registration also delivers the last sticky event already posted, so a profile
            // authenticated before this scene started still appears. A failure is printed and does
            // not stop startup.
            eventBus.registerSticky(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            // Unregistering before super.onStop ends event delivery while the scene is still
            // valid.
            eventBus.unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    /**
     * EventBus delivers to this by method name and parameter type. An unfinished recognition is
     * shown as grey partial text, and a finished one as final text.
     */
    public void onEvent(SpeechResultEvent evt) {
        setCommentText(evt.getText(), !evt.isFinished());
    }

    public void onEvent(AuthenticatedEvent evt) {
        // Any other status, or a context that cannot comment, leaves the current profile
        // unchanged.
        if (evt.getStatus() == SocialBaseEvent.STATUS_LOADED) {
            if (AuthenticationHelpers.INSTANCE.canComment(evt.getSecurityContexts())) {
                profile = evt.getProfile();
                updateProfile();
            }
        }
    }

    @Override
    public void onUpdate(long dt) {
        super.onUpdate(dt);
        if (closeRequested) {
            // The flag is cleared before dismissing, so one request produces one dismissal.
            closeRequested = false;
            dismiss();
        }
    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        // Action id 0 is the only action, and onActionClicked maps it to onBack.
        actions.add(new ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed, getString(R.string.actionbar_back)));

        return actions;
    }

    @Override
    public void onActionClicked(int actionId) {
        super.onActionClicked(actionId);
        switch (actionId) {
            case 0:
                onBack();
                break;
        }
    }

    private TextboxControl createTextbox(float x, float y, float height, String text) {
        TextboxControl result = new TextboxControl();
        result.setPivot(0.5f, 0.5f);
        // Zero width with autowidth lets the text determine the width.
        result.setSize(0.0f, height);
        result.setTextColor(0xFFFFFFFF);
        result.setTextAutowidth(true);
        result.setGravityCenter();
        result.setPosition(x, y, 0.0f);
        result.setText(text);
        addControl(result);
        return result;
    }

    private RectangleControl createRectangle(float x, float y, float z, float width, float height) {
        RectangleControl result = new RectangleControl();
        result.setPosition(x, y, z);
        result.setPivot(0, 0);
        result.setSize(width, height);
        // Dark grey at 0.7 alpha is shared by the background and the close strip.
        result.setColor(0.12f, 0.12f, 0.12f);
        result.setAlpha(0.7f);
        result.setAutoClick(false);
        addControl(result);

        return result;
    }

    /**
     * The uid is what onButtonClick and handleFocusChange switch on. Text, size and background are
     * applied only when the layout inflates.
     */
    private ViewControl createButton(float x, float y, float width, float height, final float textSize, final String text, final @DrawableRes int backgroundRes, int uid) {
        final ViewControl button = new ViewControl(getResourcesManager());
        button.setPivot(0.0f, 0.0f);
        button.setFixedSize(width, height);
        button.setPosition(x, y, 0.0f);
        button.setUid(uid);
        button.setLayoutId(R.layout.simple_button);
        button.setOnInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                view.setBackgroundResource(backgroundRes);
                TextView textView = (TextView)view.findViewById(R.id.title);
                textView.setText(text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                button.invalidateView();
            }
        });
        button.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control sender) {
                onButtonClick(sender);
            }
        });
        button.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control sender) {
                // The pressed state serves as the focus highlight. The guard stops repeated focus
                // events from re-running the hint logic.
                if (!button.isPressed()) {
                    button.setPressed(true);
                    button.invalidateView();
                    handleFocusChange(sender, true);
                }
            }

            @Override
            public void onControlUnfocused(Control sender) {
                if (button.isPressed()) {
                    button.setPressed(false);
                    button.invalidateView();
                    handleFocusChange(sender, false);
                }
            }
        });
        button.invalidateView();
        addControl(button);
        return button;
    }

    private void handleFocusChange(Control sender, boolean hasFocus) {
        // Only uid 1 (submit) has focus behaviour, and other uids fall through unchanged.
        final int id = (int)sender.getUid();
        String hint = null;
        boolean notEnoughText;
        switch (id) {
            case 1:
                String newText = commentText.getText();
                // Fewer than 2 characters counts as too short. For example, "a" shows the hint and
                // disables submit, while "ok" hides the hint and enables it.
                notEnoughText = TextUtils.isEmpty(newText) || newText.length() < 2;
                if (notEnoughText) {
                    hint = getString(R.string.hint_short_comment);
                }
                if (hasFocus && !TextUtils.isEmpty(hint)) {
                    showHint(sender, hint);
                } else {
                    hideHint();
                }
                // This runs on both focus and unfocus, so submit's clickability always reflects
                // the text length at the last focus change.
                sender.setClickable(!notEnoughText);
                break;

        }
    }

    final void onButtonClick(Control sender) {
        HLog.d(getClass().getSimpleName(), "actionClick: " + sender.getUid());
        switch ((int)sender.getUid()) {
            case 0:
                // Passing false sets the counter to 140 and hides clear, but leaves submit
                // visible. The input control is cleared too, so later typing does not bring the
                // old text back.
                setCommentText("", false);
                inputControl.clearInput();
                break;
            case 1:
                if (listener != null) {
                    // Sends the visible, truncated text together with whatever emotion the
                    // fragment currently holds.
                    listener.onCommentComposed(commentText.getText(), emotionsFragment.getCurrentEmotion());
                }
                // The scene closes whether or not a listener is set.
                closeRequested = true;
                break;
        }
    }

    public void setListener(OnCommentComposedListener listener) {
        this.listener = listener;
    }

    public interface OnCommentComposedListener {
        void onCommentComposed(String text, String emotion);
    }

    @Override
    public void onTextChange(String text) {
        // Keyboard edits are always final text, so they are drawn white and counted.
        setCommentText(text, false);
    }

    @Override
    public void onInputFinish(String text) {
        // Completion uses the same path as edits, so the text is truncated and counted the same
        // way.
        setCommentText(text, false);
    }

    private ViewControl createHintControl() {
        final ViewControl button = new ViewControl(getResourcesManager());
        // The bottom-centre pivot lets showHint anchor the hint at the sender's x and top edge.
        button.setPivot(0.5f, 1.0f);
        button.setFixedSize(0.0f, 1.2f);
        button.setUid(-1);
        // Layout and ids come from the social module's R, unlike the other buttons.
        button.setLayoutId(in.bravebex.social.R.layout.simple_button);
        button.setOnInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                view.setBackgroundResource(R.drawable.emotion_hint_background);
                hintTextView = (TextView)view.findViewById(in.bravebex.social.R.id.title);
                hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f);
                button.invalidateView();
            }
        });
        button.invalidateView();
        addControl(button);
        return button;
    }

    private void showHint(Control sender, String hint) {

        // Before the layout inflates, hintTextView is null and no hint is shown.
        if (hintControl != null && hintTextView != null) {
            hintTextView.setText(hint);
            hintControl.invalidateView();
            hintControl.setVisible(true);
            // Alpha is reset to zero with a target of one each time the hint appears.
            hintControl.setAlpha(0f);
            hintControl.setTargetAlpha(1f);
            hintControl.setPosition(sender.getX(), sender.getTop(), 0f);
        }
    }

    private void hideHint() {
        if (hintControl != null) {
            // Hiding is immediate, with alpha zeroed and visibility off.
            hintControl.setAlpha(0f);
            hintControl.setVisible(false);
        }
    }
}
