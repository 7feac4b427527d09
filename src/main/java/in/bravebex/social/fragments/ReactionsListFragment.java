/*
 * Shows a panel of emotion sprites over a translucent backdrop, with the reaction counts for one
 * resource, and lets the user switch reactions on and off. init builds the backdrop, a loading
 * label, a hint bubble and the sprite row, and sizes the sprites to fit. onStart subscribes to
 * sticky events on the default EventBus and posts a summary request for the uid given through
 * setResourceUid. The matching SocialSummaryReactionsEvent fills the active flags and counts, and
 * update swaps the loading label for the sprites. Clicks toggle reactions only after an
 * AuthenticatedEvent reported a loaded status; otherwise an auth request is posted.
 */
package in.bravebex.social.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.EmotionsControl;
import com.bravebex.common.controls.EmotionsControl.EmotionInfo;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.controls.ViewControl.OnViewInflateListener;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

import de.greenrobot.event.EventBus;

import in.bravebex.social.R;
import in.bravebex.social.data.SocialConstants;
import in.bravebex.social.events.AuthenticatedEvent;
import in.bravebex.social.events.SocialAuthRequestEvent;
import in.bravebex.social.events.SocialBaseEvent;
import in.bravebex.social.events.SocialRequestEvent;
import in.bravebex.social.events.SocialSummaryReactionsEvent;
import in.bravebex.social.model.SummaryReactionItem;

import java.util.Locale;

public class ReactionsListFragment extends FrameLayout implements OnControlFocus {
    private static final String TAG = ReactionsListFragment.class.getSimpleName();
    private static final long BUTTON_CLICK_DURATION = 100;
    private static final float BUTTON_CLICK_SCALE = 1.5f;
    private static final float BUTTON_CLICK_ALPHA = 0.5F;

    private EventBus eventBus;
    private EmotionsControl emotionsControl;
    private TextboxControl[] emotionsTitlesControls;
    private TextboxControl loadingControl;
    /**
     * One less than the number of tags, so the last tag in SocialConstants.EMOTIONS_TAGS never
     * gets a sprite, count or index.
     */
    private int emotionsNumber = 0;
    /**
     * Indexed like emotionsTags; changed locally by changeReaction and overwritten from each
     * loaded summary.
     */
    private int[] emotionsCount;
    private ViewControl hintControl = null;
    private TextView hintView = null;
    private RectangleControl backgroundControl;
    private String[] emotionsTitles;
    private String[] emotionsTags;
    private String uid = null;
    /**
     * -1 (or any value up to 0) means no summary request is pending; requestReactions only posts
     * in that state, and onEvent only accepts a response whose requestId equals this field.
     */
    private int reactionsRequestId = -1;
    /**
     * Starts as loading so update shows the loading label until a summary answers.
     */
    private int reactionsStatus = SocialBaseEvent.STATUS_LOADING;
    /**
     * Set when the backdrop gains focus; autoclose fires only on a later unfocus while this is
     * still set.
     */
    private boolean cachedFocus = false;
    private ResourceInfoProvider resourceInfoProvider = null;
    private boolean autocloseEnabled = false;
    private ReactionsListListener listener = null;
    /**
     * Pixel units, applied with COMPLEX_UNIT_PX when the hint view is inflated.
     */
    private float hintTextSize = 26;
    /**
     * Hint width and height are read only in createHint, which init calls, so setHintSize must run
     * before init to take effect.
     */
    private float hintWidth = 2.6f;
    private float hintHeight = 1.4f;
    private boolean authorized = false;
    private float spriteSpace = 0.3f;
    private float spriteSize = 0.7f;
    private EmotionInfo[] emotions = null;

    public interface ReactionsListListener {
        void onReactionSelected(String type);

        void onReactionsListClosed();
    }

    public interface ResourceInfoProvider {
        void onRequestResourceInfo(
                @Nullable Bundle payload,
                boolean isAdd,
                @NonNull String type
        );
    }

    public ReactionsListFragment(
            SceneManager sceneManager,
            ResourcesManager resourcesManager,
            SoundManager soundManager
    ) {
        super(sceneManager, resourcesManager, soundManager);
        eventBus = EventBus.getDefault();
    }

    @Override
    public void init() {
        super.init();
        // Example: width 6, height 2 and five tags give emotionsNumber 4; spriteSize = min(2-1.0,
        // 6/4-0.2) = 1.0, spriteSpace = min(0.3, (6-4)/6) = 0.3, so the row is 4*1.0+3*0.3 = 4.9
        // wide and 0.7+1.0+0.1 = 1.8 high.
        final float width = getWidth();
        final float height = getHeight();
        final float x = width / 2F;
        final float y = height / 2F;
        backgroundControl = new RectangleControl();
        backgroundControl.setZ(0.2f);
        backgroundControl.setSize(width, height);
        backgroundControl.setColor(0.12f, 0.12f, 0.12f);
        backgroundControl.setAlpha(0.7F);
        backgroundControl.setAutoClick(false);
        backgroundControl.setSortIndex(sortIndex);
        // Clicks on the backdrop do nothing; its focus changes are routed to this class's
        // onControlFocused and onControlUnfocused, which drive autoclose.
        backgroundControl.setOnClickListener(
                new OnControlClick() {
                    @Override
                    public void click(Control control) {
                    }
                }
        );
        backgroundControl.setOnFocusListener(this);
        addControl(backgroundControl);
        // The hint starts fully transparent and is faded in by showHint when an emotion gains
        // focus.
        hintControl = createHint();
        hintControl.setAlpha(0F);
        hintControl.setSortIndex(sortIndex);
        emotionsTitles = getResourcesManager().getResources().getStringArray(R.array.emotions);
        emotionsTags = SocialConstants.EMOTIONS_TAGS;
        loadingControl = createTextboxControl(
                x,
                y,
                1.2F,
                getResourcesManager().getString(R.string.loading)
        );
        loadingControl.setAlpha(0F);
        loadingControl.setSortIndex(sortIndex);
        addControl(loadingControl);
        // Must be set before generateEmotions and the size calculations below, which all depend on
        // it.
        emotionsNumber = emotionsTags.length - 1;
        emotionsCount = new int[emotionsNumber];
        // Sprite height leaves 1.0 of the panel height for text and padding; width per sprite
        // leaves 0.2 margin.
        spriteSize = Math.min(
                height - 0.7f - 0.3f,
                width / emotionsNumber - 0.2f
        );
        // Gap is capped at 0.3, and otherwise shares the leftover width among emotionsNumber+2
        // slots so the row keeps a margin at both ends.
        spriteSpace = Math.min(
                0.3f,
                (width - spriteSize * emotionsNumber) / (emotionsNumber + 2)
        );

        final float emotionsWidth = emotionsNumber * spriteSize + (emotionsNumber - 1) * spriteSpace;
        final float emotionsHeight = 0.7f + spriteSize + 0.1f;
        final float emotionsX = width / 2f;
        final float emotionsY = height / 2f;
        // Runs after spriteSize is fixed so the emotions array matches the computed layout.
        emotions = generateEmotions();

        emotionsControl = new EmotionsControl(getSceneManager());
        ControlsBuilder.setBaseProperties(emotionsControl, emotionsX, emotionsY, 0f, 0.5f, 0.5f, emotionsWidth, emotionsHeight);
        emotionsControl.setSpriteSize(spriteSize);
        emotionsControl.setSpriteSpace(spriteSpace);
        emotionsControl.setEmotions(emotions);
        emotionsControl.setTextColor(Color.WHITE);
        emotionsControl.setSortIndex(sortIndex);
        emotionsControl.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
        emotionsControl.setEnableText(true);
        emotionsControl.setTextPadding(0.1f);
        emotionsControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                showHint(control);
            }

            @Override
            public void onControlUnfocused(Control control) {
                hideHint(control);
            }
        });
        emotionsControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                actionClick(control);
            }
        });
        addControl(emotionsControl);

        emotionsTitlesControls = new TextboxControl[emotionsNumber];
    }

    /**
     * Pairs each tag's normal and active sprite and gives entry i the index i, which the click and
     * hint handlers later read back as an array index into emotionsTags, emotionsTitles and
     * emotions.
     */
    private EmotionInfo[] generateEmotions() {
        EmotionInfo[] emotionInfos = new EmotionInfo[emotionsNumber];
        Sprite[] normalSprites = getNormalSprites();
        Sprite[] activeSprites = getActiveSprites();
        for (int i = 0; i < emotionsNumber; i++) {
            emotionInfos[i] = new EmotionInfo(
                    normalSprites[i],
                    activeSprites[i],
                    i,
                    false,
                    ""
            );
        }
        return emotionInfos;
    }

    /**
     * Active sprite names are the tag plus "_active", so tag "like" loads sprite "like_active".
     */
    private Sprite[] getActiveSprites() {
        Sprite[] activeSprites = new Sprite[emotionsNumber];
        for (int i = 0; i < emotionsNumber; i++) {
            String spriteName = String.format(
                    Locale.ENGLISH,
                    "%s_active",
                    emotionsTags[i]
            );
            activeSprites[i] = getResourcesManager().getSprite(spriteName);
        }
        return activeSprites;
    }

    private Sprite[] getNormalSprites() {
        Sprite[] normalSprites = new Sprite[emotionsNumber];
        for (int i = 0; i < emotionsNumber; i++) {
            String spriteName = emotionsTags[i];
            normalSprites[i] = getResourcesManager().getSprite(spriteName);
        }
        return normalSprites;
    }

    /**
     * Width 0 with autowidth lets the text decide the width; the control is centred on (x, y) and
     * added to this layout before it is returned.
     */
    private TextboxControl createTextboxControl(float x, float y, float h, String text) {
        TextboxControl textboxControl = new TextboxControl();
        textboxControl.setPivot(0.5f, 0.5f);
        textboxControl.setSize(0, h);
        textboxControl.setTextColor(Color.WHITE);
        textboxControl.setTextAutowidth(true);
        textboxControl.setGravityCenter();
        textboxControl.setPosition(x, y, 0);
        textboxControl.setText(text);
        textboxControl.setSortIndex(sortIndex);
        addControl(textboxControl);

        return textboxControl;
    }

    private void updateSprites() {
        emotionsControl.invalidateSize();
    }

    /**
     * The control's uid is the emotion index set in generateEmotions, or the index currently shown
     * by the hint when the hint is clicked.
     */
    private void actionClick(Control control) {
        if (authorized) {
            int index = (int) control.getUid();

            changeReaction(index);
        } else {
            eventBus.post(new SocialAuthRequestEvent());
        }
    }

    /**
     * Only the clicked index and any currently active emotion change: the clicked one flips, every
     * other active one turns off, and each change posts an add or remove request. Example: counts
     * [3,5] with index 0 active and index 1 clicked gives index 0 off, count 2, remove request;
     * index 1 on, count 6, listener told, add request.
     */
    private void changeReaction(int index) {
        boolean[] emotionsActive = emotionsControl.getActiveEmotions();
        String[] texts = new String[emotionsCount.length];
        // Texts are rebuilt for every index so unchanged counts are redrawn too.
        for (int i = 0; i < emotionsNumber; i++) {
            boolean isActive = emotionsActive[i];
            if (i == index || isActive) {
                isActive = i == index && !isActive;
                // The listener hears only about a reaction turning on, not about ones switched
                // off.
                if (null != listener && isActive) {
                    listener.onReactionSelected(emotionsTags[i]);
                }
                requestActionReaction(isActive, emotionsTags[i]);
                emotionsControl.setActiveEmotion(i, isActive);
                emotionsCount[i] += isActive ? 1 : -1;
                texts[i] = String.valueOf(emotionsCount[i]);
            } else {
                texts[i] = String.valueOf(emotionsCount[i]);
            }
        }
        emotionsControl.setTexts(texts);
        updateSprites();
    }

    public void updateReactionStatus(boolean add, String type) {
        if (type != null) {
            // A "like" is posted straight away, before the authorization check, so it is sent even
            // when the user is not authorized.
            if (TextUtils.equals(type, "like")) {
                requestActionReaction(add, type);
            }
            if (authorized) {
                int index = getIndexByType(type);

                // When the shown state already equals add, nothing changes. A type not found (-1)
                // still runs changeReaction, which then only turns off whatever is active.
                if (index == -1 || emotionsControl.getActiveEmotions()[index] != add) {
                    changeReaction(index);
                }
            } else {
                eventBus.post(new SocialAuthRequestEvent());
            }
        }
    }

    public void setHintTextSize(float value) {
        hintTextSize = value;
    }

    public void setHintSize(float width, float height) {
        hintWidth = width;
        hintHeight = height;
    }

    /**
     * Pivot (0.5, 1) makes the position the hint's bottom centre; uid -1 marks that no emotion is
     * shown.
     */
    private ViewControl createHint() {
        final ViewControl viewControl = new ViewControl(getResourcesManager());

        viewControl.setPivot(0.5f, 1f);
        viewControl.setFixedSize(hintWidth, hintHeight);
        viewControl.setUid(-1L);
        viewControl.setLayoutId(R.layout.simple_button);
        viewControl.setOnInflateListener(new OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                view.setBackgroundResource(R.drawable.emotion_hint_background);
                hintView = (TextView) view.findViewById(R.id.title);
                hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintTextSize);
                viewControl.invalidateView();
            }
        });
        viewControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                actionClick(control);
            }
        });
        viewControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                // Pressed state is only flipped and redrawn when it actually changes.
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
        addControl(viewControl);
        return viewControl;
    }

    /**
     * Skips work when the hint already shows this emotion; a negative uid hides it instead.
     */
    private void showHint(Control control) {
        int id = (int) control.getUid();

        if (hintControl != null && hintView != null &&
                hintControl.getUid() != id) {
            if (id >= 0) {
                hintView.setText(emotionsTitles[id]);
                hintControl.invalidateView();
                hintControl.setUid(id);
                hintControl.setVisible(true);
                hintControl.setAlpha(0F);
                hintControl.setTargetAlpha(1F);
                // x is the emotion row's left edge plus whole sprite+gap steps plus half a sprite,
                // i.e. the sprite's centre. Example: row x 3, width 4.9, index 2 gives 0.55 +
                // 1.3*2 + 0.5 = 3.65.
                hintControl.setPosition(
                        control.getX() -
                                control.getWidth() / 2f +
                                (spriteSpace + spriteSize) * emotions[id].orderIndex + spriteSize / 2f,
                        control.getTop(),
                        0
                );
            } else {
                hideHint(control);
            }
        }
    }

    private void hideHint(Control control) {
        // Hides only when the unfocused control is the emotion currently shown, or when its uid is
        // negative.
        if ((hintControl != null && hintControl.getUid() == (int) control.getUid()) ||
                control.getUid() < 0) {
            hintControl.setUid(-1L);
            hintControl.setAlpha(0F);
            hintControl.setVisible(false);
        }
    }

    public void setResourceUid(String uid) {
        this.uid = uid;
    }

    @Override
    public void onStart() {
        super.onStart();

        // registerSticky delivers the latest sticky AuthenticatedEvent at once, so authorized is
        // set without waiting; the guard avoids registering twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this);
        }
        requestReactions();
    }

    @Override
    public void onStop() {
        // Resetting the id lets the next onStart post a fresh request and makes late responses to
        // the old one be ignored.
        reactionsRequestId = -1;
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }
        super.onStop();
    }

    public void requestReactions() {
        if (reactionsRequestId <= 0 && !TextUtils.isEmpty(uid)) {
            // Ids come from the shared counter in SocialConstants, so each request gets a new id
            // to match against its response.
            reactionsRequestId = SocialConstants.mNextId.incrementAndGet();

            Bundle requestBundle = new Bundle(3);

            requestBundle.putInt("requestId", reactionsRequestId);
            requestBundle.putString("resourceid", uid);

            eventBus.post(new SocialRequestEvent(SocialRequestEvent.REQUEST_REACTIONS_SUMMARY, reactionsRequestId, requestBundle));
        }
    }

    public void setAutocloseEnabled(boolean enabled) {
        autocloseEnabled = enabled;
    }

    public void onEvent(AuthenticatedEvent event) {
        // Any status other than loaded clears authorization, so clicks go back to posting auth
        // requests.
        authorized = event.getStatus() == SocialBaseEvent.STATUS_LOADED;
    }

    public void onEvent(SocialSummaryReactionsEvent event) {
        int requestId = -1;

        if (event.getBundle() != null) {
            // A response without a bundle gets -1, which matches only while no request is pending.
            requestId = event.getBundle().getInt("requestId", -1);
        }
        if (requestId == reactionsRequestId) {
            reactionsStatus = event.getStatus();
            // A loading status keeps the id so later updates for the same request are still
            // accepted.
            if (reactionsStatus != SocialBaseEvent.STATUS_LOADING) {
                reactionsRequestId = -1;
            }

            String[] texts = new String[emotionsCount.length];

            if (reactionsStatus == SocialBaseEvent.STATUS_LOADED) {
                // Types outside the first emotionsNumber tags are ignored; indices missing from
                // the response keep their previous counts and active flags.
                for (SummaryReactionItem summaryReactionItem : event.getReactions()) {
                    int index = getIndexByType(summaryReactionItem.getType());

                    if (index != -1) {
                        emotionsControl.setActiveEmotion(index, summaryReactionItem.isAdded());
                        emotionsCount[index] = summaryReactionItem.getCount();
                    }
                }
                for (int i = 0; i < emotionsNumber; i++) {
                    texts[i] = String.valueOf(emotionsCount[i]);
                }
                emotionsControl.setTexts(texts);
            }
            update();
        }
    }

    private void update() {
        // emotionsTitlesControls is assigned last in init, so this check keeps update from
        // touching controls before init has finished.
        if (emotionsControl != null && loadingControl != null && emotionsTitlesControls != null) {
            boolean showLoading = reactionsStatus == SocialBaseEvent.STATUS_LOADING;

            emotionsControl.setAlpha(showLoading ? 0F : 1F);
            loadingControl.setAlpha(showLoading ? 1F : 0F);
        }
    }

    /**
     * Returns the index of the first matching tag that has an emotion, or -1 when none matches.
     */
    private int getIndexByType(String type) {
        int resultIndex = -1;
        int index = 0;

        for (String emotionTag : emotionsTags) {
            // Stops before the last tag, which has no emotion.
            if (index >= emotionsNumber) {
                break;
            }
            // A null type never equals a tag, so it yields -1.
            if (emotionTag.equals(type)) {
                resultIndex = index;
                break;
            }
            index++;
        }

        return resultIndex;
    }

    public void onControlFocused(Control control) {
        if (backgroundControl == control) {
            cachedFocus = true;
        }
    }

    /**
     * Autoclose needs a focus followed by an unfocus of the backdrop; show and hide reset the flag
     * so focus from an earlier showing does not close the panel.
     */
    public void onControlUnfocused(Control control) {
        if (backgroundControl == control) {
            if (cachedFocus) {
                cachedFocus = false;
                if (autocloseEnabled) {
                    setTargetAlpha(0f);
                    if (null != listener) {
                        listener.onReactionsListClosed();
                    }
                }
            }
        }
    }

    public void show() {
        cachedFocus = false;
        setTargetAlpha(1);
    }

    public void hide() {
        cachedFocus = false;
        setTargetAlpha(0);
    }

    public void clear() {
        // Dropping the pending id makes any late summary response be ignored; counts are left as
        // they are.
        reactionsRequestId = -1;
        emotionsControl.clearActive();
        updateSprites();
    }

    public void setResourceInfoProvider(ResourceInfoProvider resourceInfoProvider) {
        this.resourceInfoProvider = resourceInfoProvider;
    }

    /**
     * isAdd true means adding the reaction (request 4), and the provider fills a fresh
     * payload. False means removal (request 5), and the provider gets a null payload. Nothing is
     * sent without a resource uid, though callers still update counts locally.
     */
    private void requestActionReaction(boolean isAdd, @NonNull String type) {
        if (!TextUtils.isEmpty(uid)) {
            Bundle requestBundle = new Bundle(3);
            Bundle payload = null;

            requestBundle.putString("resourceid", uid);
            requestBundle.putString("type", type);

            if (isAdd) {
                payload = new Bundle();
            }
            // The provider may fill the add payload before it is attached, and is called with a
            // null payload on removal.
            if (resourceInfoProvider != null) {
                resourceInfoProvider.onRequestResourceInfo(payload, isAdd, type);
            }
            if (payload != null) {
                requestBundle.putBundle("payloads", payload);
            }

            // Request id -1 because no response to add or remove is matched in this class.
            eventBus.post(new SocialRequestEvent(
                    isAdd ? SocialRequestEvent.REQUEST_ADD_REACTION : SocialRequestEvent.REQUEST_REMOVE_REACTION,
                    -1,
                    requestBundle
            ));
        }
    }

    public void setReactionsListListener(ReactionsListListener listener) {
        this.listener = listener;
    }
}
