/*
 * Lays out a row of emotion sprites sized to fit the fragment, keeps one of them active at a time,
 * and floats a text hint above the emotion that has focus. init builds the hint first, then the
 * sprites and the EmotionsControl; focus callbacks on that control drive showHint and hideHint,
 * and clicks on either the control or the hint go through actionClick, which treats the control's
 * uid as the emotion index. setTrendingEnable and setHintSize must be called before init, and
 * setCurrentEmotion after it, because they touch values that init reads or creates.
 */
package in.bravebex.social.fragments;

import android.support.annotation.NonNull;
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
import com.bravebex.common.controls.ViewControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

import in.bravebex.social.R;
import in.bravebex.social.data.SocialConstants;

import java.util.Locale;

public class EmotionsFragment extends FrameLayout {

    private EmotionsControl emotionsControl;
    private EmotionInfo[] emotions;

    /**
     * The hint's uid holds the index of the emotion it currently shows, or -1 when it shows none.
     */
    private ViewControl hintControl = null;
    /**
     * Stays null until the hint layout inflates, and showHint returns early until then.
     */
    private TextView hintView = null;
    private boolean isTrendingEnable = false;
    /**
     * Read only when the hint view inflates, and applied in pixels.
     */
    private float hintTextSize = 18;
    /**
     * Hint width and height are read only by createHint, which runs inside init.
     */
    private float hintWidth = 2.6f;
    private float hintHeight = 1.4f;

    /**
     * Count of emotions shown: every tag, or one fewer while trending is off; set once in init.
     */
    private int emotionsNumber = 0;
    /**
     * Both are recomputed by init, and showHint uses them to place the hint over one sprite.
     */
    private float spriteSpace = 0.3f;
    private float spriteSize = 0.7f;
    /**
     * Titles are looked up by the same emotion index as the tags.
     */
    protected String[] emotionsTitles;
    protected String[] emotionsTags;

    public EmotionsFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    @Override
    public void init() {
        super.init();

        // The hint is created before the emotions with whatever hint size was set so far, and
        // starts at alpha 0.
        hintControl = createHint();
        hintControl.setAlpha(0f);

        emotionsTitles = getResourcesManager().getResources().getStringArray(R.array.emotions);
        emotionsTags = SocialConstants.EMOTIONS_TAGS;

        // Only the first emotionsNumber tags get sprites, so with trending off the last tag is
        // left out.
        emotionsNumber = emotionsTags.length - (isTrendingEnable ? 0 : 1);

        emotions = generateEmotions();

        final float width = getWidth();
        final float height = getHeight();

        // Sprites take the fragment height unless that many would overflow the width. With width
        // 8, height 0.7 and 7 emotions, the size is min(0.7, 1.14) = 0.7, the free 3.1 split over
        // 9 gives 0.34, which is capped to 0.3, and the row is 0.7*7 + 6*0.3 = 6.7 wide. When the
        // size is limited by width, the free width and so the gap become 0.
        spriteSize = Math.min(height, width / emotionsNumber);
        spriteSpace = Math.min(0.3f, (width - spriteSize * emotionsNumber) / (emotionsNumber + 2));

        final float emotionsWidth = spriteSize * emotionsNumber + (emotionsNumber - 1) * spriteSpace;
        final float emotionsHeight = spriteSize;
        final float emotionsX = width / 2;
        final float emotionsY = height / 2;

        emotionsControl = new EmotionsControl(getSceneManager());
        ControlsBuilder.setBaseProperties(emotionsControl, emotionsX, emotionsY, 0f, 0.5f, 0.5f, emotionsWidth, emotionsHeight);
        emotionsControl.setSpriteSize(spriteSize);
        emotionsControl.setSpriteSpace(spriteSpace);
        emotionsControl.setEmotions(emotions);
        emotionsControl.setSortIndex(sortIndex);
        emotionsControl.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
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
        updateSprites();
    }

    /**
     * Pairs the i-th normal and active sprite for each shown emotion and gives each EmotionInfo
     * its index i.
     */
    private EmotionInfo[] generateEmotions() {
        final EmotionInfo result[] = new EmotionInfo[emotionsNumber];
        final Sprite normalSprites[] = getNormalSprites();
        final Sprite activeSprites[] = getActiveSprites();
        for (int i = 0; i < emotionsNumber; i++) {
            result[i] = new EmotionInfo(normalSprites[i], activeSprites[i], i, false);
        }
        return result;
    }

    private Sprite[] getActiveSprites() {
        final Sprite result[] = new Sprite[emotionsNumber];
        for (int i = 0; i < emotionsNumber; i++) {
            // The active sprite is looked up as the tag plus "_active", so tag x gives x_active;
            // Locale.ENGLISH keeps the formatting the same on every device locale.
            final String tag = String.format(Locale.ENGLISH, "%s_active", emotionsTags[i]);
            result[i] = getResourcesManager().getSprite(tag);
        }
        return result;
    }

    private Sprite[] getNormalSprites() {
        final Sprite result[] = new Sprite[emotionsNumber];
        for (int i = 0; i < emotionsNumber; i++) {
            final String tag = emotionsTags[i];
            result[i] = getResourcesManager().getSprite(tag);
        }
        return result;
    }

    /**
     * Read by init to fix the emotion count and by each setCurrentEmotion call, so changing it
     * after init affects only the latter.
     */
    public void setTrendingEnable(boolean isEnable) {
        isTrendingEnable = isEnable;
    }

    /**
     * Called after every selection change so EmotionsControl recomputes its size.
     */
    private void updateSprites() {
        emotionsControl.invalidateSize();
    }

    /**
     * Clicks on an emotion and on the hint both land here, and since the hint's uid is the emotion
     * it shows, clicking the hint selects that emotion. Clearing first keeps a single emotion
     * active.
     */
    private void actionClick(Control control) {
        final int index = (int) control.getUid();
        emotionsControl.clearActive();
        emotionsControl.setActiveEmotion(index, true);
        updateSprites();
    }

    public void setHintTextSize(float size) {
        hintTextSize = size;
    }

    public void setHintSize(float width, float height) {
        hintWidth = width;
        hintHeight = height;
    }

    private ViewControl createHint() {
        final ViewControl viewControl = new ViewControl(getResourcesManager());
        viewControl.setPivot(0.5f, 1);
        viewControl.setFixedSize(hintWidth, hintHeight);
        // -1 marks the hint as showing no emotion, and showHint and hideHint compare against this
        // uid.
        viewControl.setUid(-1);
        viewControl.setLayoutId(R.layout.simple_button);
        viewControl.setOnInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                // Once inflated, hintView becomes available and the text size is applied in
                // pixels; only after this can showHint run.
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
                // Mirrors focus into the pressed state and redraws only when that state actually
                // changes.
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

    private void showHint(Control control) {
        final int id = (int) control.getUid();
        // Skips when the hint is not ready or already shows this emotion, so repeated focus on the
        // same icon does not restart it from alpha 0.
        if (hintControl == null || hintView == null || hintControl.getUid() == id) {
            return;
        }
        // A negative id names no emotion and cannot index the arrays, so the hint is hidden
        // instead.
        if (id < 0) {
            hideHint(control);
        } else {
            hintView.setText(emotionsTitles[id]);
            hintControl.invalidateView();
            hintControl.setUid(id);
            hintControl.setVisible(true);
            hintControl.setAlpha(0f);
            hintControl.setTargetAlpha(1f);
            // The x value starts at the control's left edge, then adds one sprite-plus-gap step
            // per orderIndex and half a sprite to reach that sprite's middle. With x 4, width 6.7,
            // size 0.7, space 0.3 and orderIndex 2, this gives 0.65 + 2.0 + 0.35 = 3.0.
            hintControl.setPosition(
                    control.getX() - control.getWidth() / 2 + (spriteSpace + spriteSize) * emotions[id].orderIndex + spriteSize / 2,
                    control.getTop(), 0f
            );
        }
    }

    private void hideHint(Control control) {
        // Hides only when the control losing focus is the emotion the hint shows, or has a
        // negative uid. Resetting the uid to -1 lets showHint show that same emotion again later.
        if (hintControl != null && hintControl.getUid() == (int) control.getUid() || control.getUid() < 0L) {
            hintControl.setUid(-1);
            hintControl.setAlpha(0f);
            hintControl.setVisible(false);
        }
    }

    /**
     * Needs init to have run first. A null or unknown tag matches nothing and leaves the current
     * selection unchanged.
     */
    public void setCurrentEmotion(String emotion) {
        for (int i = 0; i < emotionsTags.length; i++) {
            // Index 7 is ignored while trending is off. A match clears any already active emotion
            // before it is set active.
            if (!isTrendingEnable && i == SocialConstants.EMOTION_TRENDING) {
                continue;
            }
            if (emotionsTags[i].equals(emotion)) {
                emotionsControl.clearActive();
                emotionsControl.setActiveEmotion(i, true);
                updateSprites();
            }
        }
    }

    /**
     * Returns the tag of the first active emotion among those shown, or null when none is active.
     */
    public String getCurrentEmotion() {
        final boolean[] isActive = emotionsControl.getActiveEmotions();
        for (int i = 0; i < emotionsNumber; i++) {
            if (isActive[i]) {
                return emotionsTags[i];
            }
        }
        return null;
    }
}
