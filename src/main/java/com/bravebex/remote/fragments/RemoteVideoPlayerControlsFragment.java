/*
 * Extends the base mode-aware player control bar with reactions, comments, bookmark, quality and
 * zoom buttons, plus counters or labels where they are needed. additionalInit builds these
 * controls at fixed positions. performClick lets the base class handle its own controls first,
 * then maps the button uids 201–207 to calls on the additional listener or to zoom steps. Zoom
 * uses an overlay of a progress bar, plus and minus buttons, and a transparent focus rectangle:
 * opening it fades out the regular buttons, and focus leaving the rectangle brings them back. The
 * icon setters repaint only when the value changes, and updateMode hides the zoom button in
 * panoramic modes.
 */
package com.bravebex.remote.fragments;

import android.text.TextUtils;

import com.bravebex.PlayerControlsWithModesFragment;
import com.bravebex.VideoConstants;
import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.ProgressControl;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;
import com.bravebex.video.R;

import java.util.Locale;

public class RemoteVideoPlayerControlsFragment extends PlayerControlsWithModesFragment {
    private final static String TAG = RemoteVideoPlayerControlsFragment.class.getSimpleName();
    private ButtonControl reactionsButton;
    private TextboxControl reactionsLabel;
    private ButtonControl commentsButton;
    private TextboxControl commentsLabel;
    private ButtonControl bookmarkButton;
    private ButtonControl qualityButton;
    private TextboxControl qualityLabel;
    private ButtonControl zoomButton;
    private ButtonControl zoomPlusButton;
    private ButtonControl zoomMinusButton;
    private ProgressControl zoomProgressControl;
    private RectangleControl zoomFocusRect;
    /**
     * Display names read from R.array.video_qualities in additionalInit, indexed by quality.
     */
    private String[] qualityNames = null;
    /**
     * Index into qualityNames; it must stay inside the array.
     */
    private int quality = 0;
    /**
     * Set by setListener to the same object the base class receives; while it is null, the
     * reaction, quality, bookmark and comment callbacks are skipped and the zoom overlay does not
     * open.
     */
    private OnAdditionalPlayerControlsListener additionalListener = null;
    /**
     * Zoom percent, kept within 0..100 by setZoomLevel; zoomStep is how much one plus or minus
     * press changes it.
     */
    private int zoomLevel = 0;
    private int zoomStep = 25;
    private boolean commentsActive = false;
    private boolean bookmarkActive = false;
    /**
     * False in panoramic modes; actionHideVolumeBar checks it so the zoom button stays hidden
     * there.
     */
    private boolean zoomButtonVisible = true;
    private int commentsTotal = 0;
    private int reactionsCount = 0;
    /**
     * Empty means no reaction. "like" or any other name selects the icon in updateReactionIcon.
     */
    private String activeReaction = "";

    public RemoteVideoPlayerControlsFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    /**
     * additionalInit must run first, because updateQualityText reads qualityNames and
     * qualityLabel. Passing the current value does nothing.
     */
    public void setQuality(int value) {
        if (quality != value) {
            quality = value;
            updateQualityText();
        }
    }

    /**
     * Maps a 0..1 step to a whole percent. 0.5 gives 50, and 0.999 truncates to 99.
     */
    public void setVolumeStep(float step) {
        setVolumeStep((int) (step * 100));
    }

    public void setCommentsActive(boolean isActive) {
        if (commentsActive != isActive) {
            commentsActive = isActive;
            updateCommentsIcon();
        }
    }

    public int getCommentsTotal() {
        return commentsTotal;
    }

    public void setCommentsTotal(int commentsCount) {
        commentsTotal = commentsCount;
        // Before additionalInit the label is null, so only the field is stored; additionalInit
        // later builds the label from this field.
        if (commentsLabel != null) commentsLabel.setText(String.valueOf(commentsTotal));
    }

    public int getReactionsCount() {
        return reactionsCount;
    }

    public void setReactionsCount(final int reactionsCount) {
        // Negative counts are clamped, so −3 shows as "0".
        this.reactionsCount = Math.max(0, reactionsCount);
        if (reactionsLabel != null) reactionsLabel.setText(String.valueOf(this.reactionsCount));
    }

    public boolean getBookmarkActive() {
        return bookmarkActive;
    }

    public void setBookmarkActive(boolean isBookmarked) {
        if (bookmarkActive != isBookmarked) {
            bookmarkActive = isBookmarked;
            updateBookmarkIcon();
        }
    }

    public String getActiveReaction() {
        return activeReaction;
    }

    public void setActiveReaction(final String activeReaction) {
        // TextUtils.equals treats two nulls as equal; only a real change repaints the icon.
        if (!TextUtils.equals(this.activeReaction, activeReaction)) {
            this.activeReaction = activeReaction;
            updateReactionIcon();
        }
    }

    /**
     * Stored twice: the base class gets it for its own controls, and additionalListener gets it
     * for the buttons here, which is why the listener type joins both interfaces.
     */
    public void setListener(OnRemoteVideoPlayerControlsListener listener) {
        super.setListener(listener);
        additionalListener = listener;
    }

    @Override
    protected void additionalInit() {
        super.additionalInit();
        setSize(20.8f, 4.5499997f);
        ResourcesManager resourcesManager = getResourcesManager();
        lockControl.setNormalSprite(resourcesManager.getSprite("view_mode_normal"));
        lockControl.setActiveSprite(resourcesManager.getSprite("view_mode_active"));
        qualityNames = resourcesManager.getResources().getStringArray(R.array.video_qualities);
        float selfWidth = getWidth();
        float centerX = selfWidth / 2;
        // The uids 201–207 passed to createButton are the values performClick switches on.
        zoomButton = createButton(3.0f * selfWidth / 4.0f, 2.6f, "zoom_normal_icon", "zoom_plus_icon_active", 203);
        // The quality button sits 3.25 in from the right edge (0.65 + 0.65 + 1.3 + 0.65).
        qualityButton = createButton(selfWidth - 0.65f - 0.65f - 1.3f - 0.65f, 2.6f, "quality_icon_normal", "quality_icon_active", 202);
        // The HD text is only a first value; updateQualityText replaces it at once with the name
        // for the current index.
        qualityLabel = createButtonLabel(qualityButton.getX(), 3.25f, getResourcesManager().getString(R.string.video_hd));
        updateQualityText();
        // The reactions and comments buttons are created without sprites; updateCommentsIcon and
        // updateReactionIcon at the end of this method supply them.
        reactionsButton = createButton(1.3f, 2.6f, null, null, 201);
        reactionsLabel = createButtonLabel(reactionsButton.getX(), 3.25f, String.valueOf(reactionsCount));
        commentsButton = createButton(3.25f, 2.6f, null, null, 206);
        commentsLabel = createButtonLabel(commentsButton.getX(), 3.25f, String.valueOf(commentsTotal));
        bookmarkButton = createButton(5.2f, 2.6f, "bookmark_icon_normal", "bookmark_icon_active", 207);
        // Transparent rectangle that can take focus only while the zoom overlay is open; focus
        // leaving it closes the overlay. setDisableWhenTransparent(false) keeps it active even
        // though its alpha is 0.
        zoomFocusRect = new RectangleControl();
        zoomFocusRect.setColor(1, 1, 1);
        zoomFocusRect.setPivot(0.5f, 0.5f);
        zoomFocusRect.setAlpha(0.0f);
        zoomFocusRect.setFocusable(false);
        zoomFocusRect.setPosition(selfWidth / 2, 2.6f, -0.1f);
        zoomFocusRect.setDisableWhenTransparent(false);
        zoomFocusRect.setVisible(false);
        zoomFocusRect.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
            }

            @Override
            public void onControlUnfocused(Control control) {
                // Closes the overlay only while the rectangle is focusable, which is only while
                // the overlay is open; after hideZoomControls, further unfocus events are ignored.
                if (control.isFocusable()) {
                    hideZoomControls();
                }
            }
        });
        addControl(zoomFocusRect);
        // Plus and minus sit on either side of the 8.775-wide bar, each (8.775 + BLOCK) / 2 from
        // the centre. They start fully transparent until showZoomControls fades them in.
        zoomPlusButton = createButton(centerX + (8.775f + BLOCK) / 2, 2.6f, "zoom_normal_icon", "zoom_plus_icon_active", 204);
        zoomPlusButton.setZ(-0.12f);
        zoomPlusButton.setAlpha(0.0f);
        zoomPlusButton.setSize(XBLOCK, XBLOCK);
        zoomMinusButton = createButton(centerX - (8.775f + BLOCK) / 2, 2.6f, "zoom_minus_icon", "zoom_minus_icon_active", 205);
        zoomMinusButton.setZ(-0.12f);
        zoomMinusButton.setAlpha(0.0f);
        zoomMinusButton.setSize(XBLOCK, XBLOCK);
        zoomProgressControl = new ProgressControl(getSceneManager(), getResourcesManager(), getSoundManager());
        zoomProgressControl.setSize(8.775f, BLOCK);
        zoomProgressControl.setPivot(0.0f, 0.5f);
        // The pivot is on the left edge, so an X of centre minus half the width centres the bar;
        // updateSize recomputes this when the width changes.
        zoomProgressControl.setPosition(centerX - 8.775f / 2, 2.6f, -0.1f);
        zoomProgressControl.setProgress(zoomLevel, 100L);
        zoomProgressControl.setProgressBarSprite(resourcesManager.getSprite("progress_selector"));
        zoomProgressControl.setProgressSprite(resourcesManager.getSprite("progress_background"), resourcesManager.getSprite("progress_background_select"));
        zoomProgressControl.setOnClickListener(new OnControlClick() {
            @Override
            public void click(Control control) {
                // Maps the clicked position from 0..1 to a percent, so 0.42 becomes 42, then
                // passes it through the clamping setter.
                setZoomLevel((int) (zoomProgressControl.getPosition() * 100.0));
            }
        });
        zoomProgressControl.setAlpha(0f);
        addControl(zoomProgressControl);
        updateCommentsIcon();
        updateReactionIcon();
    }

    @Override
    public void updateSize() {
        super.updateSize();
        float centerX = getWidth() / 2;
        zoomFocusRect.setSize(11.7f, 1.9499999f);
        zoomProgressControl.setX(centerX - zoomProgressControl.getWidth() / 2);
    }

    @Override
    protected boolean performClick(Control control) {
        boolean clicked = true;
        // The base class gets the first chance; only controls it does not handle reach the switch,
        // and the default case marks the click as unhandled.
        if (super.performClick(control)) {
            clicked = true;
        } else {
            switch ((int) control.getUid()) {
                case 201: // reactions
                    if (additionalListener != null) {
                        additionalListener.onReactionsClicked();
                    }
                    break;
                case 203: // zoom
                    // Zoom opens only when an additional listener exists, because zoom changes are
                    // reported only through it.
                    if (additionalListener != null) {
                        showZoomControls();
                    }
                    break;
                case 205: // zoom minus
                    // Starting from 0, three plus presses give 75 and a fourth gives 100; a fifth
                    // is clamped to 100 and raises no callback.
                    changeZoomLevel(-zoomStep);
                    break;
                case 202: // quality
                    if (additionalListener != null) {
                        additionalListener.onQualityClicked();
                    }
                    break;
                case 207: // bookmark
                    if (additionalListener != null) additionalListener.onBookmarkClicked(bookmarkActive);
                    break;
                case 206: // comments
                    if (additionalListener != null) additionalListener.onCommentsClicked();
                    break;
                case 204: // zoom plus
                    changeZoomLevel(zoomStep);
                    break;
                default:
                    clicked = false;
            }
        }
        return clicked;
    }

    @Override
    protected void actionVolume() {
        super.actionVolume();
        // While the volume bar is up, zoom and bookmark are hidden and cannot be clicked, and the
        // focus rectangle is disabled.
        zoomButton.setTargetAlpha(0.0f);
        bookmarkButton.setTargetAlpha(0.0f);
        zoomButton.setClickable(false);
        bookmarkButton.setClickable(false);
        zoomFocusRect.setFocusable(false);
        zoomFocusRect.setVisible(false);
    }

    @Override
    protected void actionHideVolumeBar() {
        super.actionHideVolumeBar();
        lockControl.setTargetAlpha(1.0f);
        // Brings the zoom button back only if the current mode allows it.
        if (zoomButtonVisible) zoomButton.setTargetAlpha(1.0f);
        bookmarkButton.setTargetAlpha(1.0f);
        bookmarkButton.setClickable(true);
        zoomButton.setClickable(zoomButtonVisible);
        lockControl.setClickable(true);
        zoomFocusRect.setVisible(false);
    }

    private void showZoomControls() {
        // Fades out and disables volume, play/pause, lock and zoom, fades out bookmark, then shows
        // the progress bar and the plus and minus buttons and makes the focus rectangle focusable.
        volumeControl.setTargetAlpha(0.0f);
        playPauseControl.setTargetAlpha(0.0f);
        lockControl.setTargetAlpha(0.0f);
        zoomButton.setTargetAlpha(0.0f);
        bookmarkButton.setTargetAlpha(0.0f);
        volumeControl.setClickable(false);
        playPauseControl.setClickable(false);
        lockControl.setClickable(false);
        zoomButton.setClickable(false);
        volumeRectControl.setClickable(false);
        zoomProgressControl.setTargetAlpha(1.0f);
        zoomPlusButton.setTargetAlpha(1.0f);
        zoomPlusButton.setClickable(true);
        zoomMinusButton.setTargetAlpha(1.0f);
        zoomMinusButton.setClickable(true);
        zoomFocusRect.setFocusable(true);
        zoomFocusRect.setVisible(true);
        volumeRectControl.setVisible(false);
    }

    private void hideZoomControls() {
        // Reverses showZoomControls: the regular buttons return and the zoom overlay fades out and
        // is disabled.
        volumeControl.setTargetAlpha(1.0f);
        playPauseControl.setTargetAlpha(1.0f);
        lockControl.setTargetAlpha(1.0f);
        zoomButton.setTargetAlpha(1.0f);
        bookmarkButton.setTargetAlpha(1.0f);
        volumeControl.setClickable(true);
        zoomButton.setClickable(true);
        playPauseControl.setClickable(true);
        lockControl.setClickable(true);
        zoomProgressControl.setTargetAlpha(0.0f);
        zoomPlusButton.setTargetAlpha(0.0f);
        zoomPlusButton.setClickable(false);
        zoomMinusButton.setTargetAlpha(0.0f);
        zoomMinusButton.setClickable(false);
        zoomFocusRect.setFocusable(false);
        zoomFocusRect.setVisible(false);
        volumeRectControl.setVisible(false);
    }

    private void setZoomButtonVisible(boolean visible) {
        zoomButtonVisible = visible;
        // Sets alpha directly rather than a target alpha, so the change is immediate.
        zoomButton.setAlpha(zoomButtonVisible ? 1.0f : 0.0f);
        zoomButton.setClickable(zoomButtonVisible);
    }

    private void setZoomLevel(int zoom) {
        // Clamps to 0..100 and reports only real changes: 90 + 25 becomes 100, and at 100 another
        // plus does nothing.
        int zoomValue = Math.max(0, Math.min(100, zoom));
        if (zoomLevel != zoomValue) {
            zoomLevel = zoomValue;
            if (zoomProgressControl != null) zoomProgressControl.setProgress(zoomLevel, 100L);
            // The int level is widened to the float parameter, still within 0..100.
            if (additionalListener != null) additionalListener.onZoomChanged(zoomLevel);
        }
    }

    private void changeZoomLevel(int step) {
        setZoomLevel(zoomLevel + step);
    }

    private void updateQualityText() {
        // Both the log line and the label index qualityNames, so an out-of-range quality throws
        // here.
        HLog.d(TAG, "updateQuality: " + quality + "  " + qualityNames[quality]);
        qualityLabel.setText(qualityNames[quality]);
    }

    private void updateCommentsIcon() {
        ResourcesManager resourcesManager = getResourcesManager();
        // While comments are active, the button shows the close-comments sprites.
        if (commentsActive) {
            commentsButton.setActiveSprite(resourcesManager.getSprite("close_comments_icon_hover"));
            commentsButton.setNormalSprite(resourcesManager.getSprite("close_comments_icon_active"));
        } else {
            commentsButton.setActiveSprite(resourcesManager.getSprite("comments_icon_active"));
            commentsButton.setNormalSprite(resourcesManager.getSprite("comments_icon_normal"));
        }
    }

    private void updateReactionIcon() {
        ResourcesManager resourcesManager = getResourcesManager();
        // Three cases: "like" shows the highlighted react icon, null or empty shows the plain one,
        // and any other name uses that reaction's own sprite for both states.
        if (TextUtils.equals("like", activeReaction)) {
            reactionsButton.setActiveSprite(resourcesManager.getSprite("react_icon_hover"));
            reactionsButton.setNormalSprite(resourcesManager.getSprite("react_icon_active"));
        } else {
            if (TextUtils.isEmpty(activeReaction)) {
                reactionsButton.setActiveSprite(resourcesManager.getSprite("react_icon_hover"));
                reactionsButton.setNormalSprite(resourcesManager.getSprite("react_icon_normal"));
            } else {
                // The sprite name is built from the reaction, so a reaction "x" uses "x_active".
                Sprite activeSprite = resourcesManager.getSprite(String.format(Locale.ENGLISH, "%s_active", activeReaction));
                reactionsButton.setActiveSprite(activeSprite);
                reactionsButton.setNormalSprite(activeSprite);
            }

        }
    }

    private void updateBookmarkIcon() {
        ResourcesManager resourcesManager = getResourcesManager();
        // The hover sprite is the same in both states; only the normal sprite changes.
        if (bookmarkActive) {
            bookmarkButton.setActiveSprite(resourcesManager.getSprite("bookmark_icon_hover"));
            bookmarkButton.setNormalSprite(resourcesManager.getSprite("bookmark_icon_active"));
        } else {
            bookmarkButton.setActiveSprite(resourcesManager.getSprite("bookmark_icon_hover"));
            bookmarkButton.setNormalSprite(resourcesManager.getSprite("bookmark_icon_normal"));
        }
    }

    @Override
    protected void updateMode() {
        super.updateMode();
        // Flat and stereo modes keep the zoom button and panoramic modes hide it; any other mode
        // leaves it as it is.
        switch (mode) {
            case VideoConstants.MODE_VIDEO_2D:
            case VideoConstants.MODE_VIDEO_H3D:
            case VideoConstants.MODE_VIDEO_V3D:
                setZoomButtonVisible(true);
                break;
            case VideoConstants.MODE_VIDEO_360:
            case VideoConstants.MODE_VIDEO_V360:
            case VideoConstants.MODE_VIDEO_180:
            case VideoConstants.MODE_VIDEO_270:
            case VideoConstants.MODE_VIDEO_H360:
            case VideoConstants.MODE_VIDEO_H180:
            case VideoConstants.MODE_VIDEO_V180:
            case VideoConstants.MODE_VIDEO_H270:
            case VideoConstants.MODE_VIDEO_V270:
                setZoomButtonVisible(false);
                break;
        }
    }

    /**
     * Resets the position and both counters; the comment, bookmark and reaction icons keep their
     * state.
     */
    public void clear() {
        setPosition(0L);
        setCommentsTotal(0);
        setReactionsCount(0);
    }

    /**
     * The combined listener type that setListener takes.
     */
    public interface OnRemoteVideoPlayerControlsListener extends OnPlayerControlsWitModesListener, OnAdditionalPlayerControlsListener {}

    /**
     * Callbacks for the extra buttons; onZoomChanged receives a level from 0 to 100.
     */
    protected interface OnAdditionalPlayerControlsListener {
        void onReactionsClicked();
        void onZoomChanged(float zoom);
        void onQualityClicked();
        void onBookmarkClicked(boolean active);
        void onCommentsClicked();
    }
}
