/*
 * A horizontal progress bar built from three sprite children: two overlapping sprites clipped in
 * opposite proportions to show the filled and unfilled parts, and a square selector that appears
 * at the cursor's x while the control has focus. Sprites may be set before or after init. The
 * setters store them and, once the children exist, push them through and mark the size as changed,
 * so updateSize re-derives the selector's size. setProgress keeps the clipping in step with a
 * value clamped to 0..1, and focus and unfocus fade the selector in and out; both dereference the
 * selector, so init must run first.
 */
package com.bravebex.common.controls;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

public class ProgressControl extends FrameLayout {
    protected SpriteControl progressNormal;
    protected SpriteControl progressSelected;
    protected SpriteControl selector;

    /**
     * Sprites are kept in fields so they can be supplied before init creates the child controls.
     */
    protected Sprite progressNormalSprite = null;
    protected Sprite progressSelectedSprite = null;
    protected Sprite progressBarSprite = null;

    /**
     * Explicit selector side length; 0 means updateSelectorSize derives it from the sprite.
     */
    protected float progressBarHeight = 0;
    /**
     * Filled fraction, kept within 0..1 by setProgress.
     */
    protected float progress = 0;

    public ProgressControl(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        setForcedFocus(true);
        setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
    }

    @Override
    public void init() {
        super.init();

        float w = getWidth();
        float h = getHeight();
        float l = w / 2;
        float t = h / 2;

        // Both bar layers fill the whole control, centred at (w/2, h/2) with a 0.5 anchor, so they
        // overlap exactly.
        progressNormal = new SpriteControl();
        ControlsBuilder.setBaseProperties(progressNormal, l, t, 0f, 0.5f, 0.5f, w, h);
        progressNormal.setFocusable(false);
        progressNormal.setFitXY(false);
        progressNormal.setSprite(progressNormalSprite);
        // The two clipping values always add up to 1, so the normal and selected layers split the
        // bar at the same point.
        progressNormal.setClipping(progress, 0, 0, 0);
        addControl(progressNormal);

        progressSelected = new SpriteControl();
        ControlsBuilder.setBaseProperties(progressSelected, l, t, 0f, 0.5f, 0.5f, w, h);
        progressSelected.setFocusable(false);
        progressSelected.setFitXY(false);
        progressSelected.setSprite(progressSelectedSprite);
        progressSelected.setClipping(0, 0, 1 - progress, 0);
        addControl(progressSelected);

        // Until an explicit height is set, the selector starts as a square the size of the
        // control's height; updateSelectorSize may then shrink it.
        float barH = progressBarHeight > 0 ? progressBarHeight : h;

        selector = new SpriteControl();
        // The selector has its own z offset and sort index 1, and it starts fully transparent
        // until focus.
        ControlsBuilder.setBaseProperties(selector, l, t, -0.2f, 0.5f, 0.5f, barH, barH);
        selector.setSize(barH, barH);
        selector.setSortIndex(1);
        selector.setFocusable(false);
        selector.setSprite(progressBarSprite);
        selector.setAlpha(0);
        addControl(selector);
        updateSelectorSize();
    }

    @Override
    public void updateSize() {
        super.updateSize();
        updateSelectorSize();
    }

    private void updateSelectorSize() {
        if (selector != null) {
            float barH = progressBarHeight;

            // With no explicit height, the side is min(height, width / k × 2.2) using the normal
            // sprite's getK value: width 2, k = 10 and height 0.5 give min(0.5, 0.44) = 0.44.
            if (progressNormal != null && progressBarHeight == 0) {
                Sprite s = progressNormal.getSprite();
                if (s != null) {
                    double k = s.getK();
                    float w = getWidth();
                    if (k > 0 && w > 0) {
                        barH = Math.min(getHeight(), (float) (w / k) * 2.2f);
                    }
                }
            }

            // A non-positive result leaves the selector at its previous size.
            if (barH > 0) {
                selector.setSize(barH, barH);
            }
        }
    }

    @Override
    public void dismiss() {
        // Only the stored sprite references are cleared here before the base dismiss runs.
        progressNormalSprite = null;
        progressSelectedSprite = null;
        progressBarSprite = null;
        super.dismiss();
    }

    public void setProgressBarSprite(Sprite progressBarSprite) {
        this.progressBarSprite = progressBarSprite;
        if (selector != null) {
            selector.setSprite(this.progressBarSprite);
            setSizeChanged(true);
        }
    }

    public void setProgressSprite(Sprite progressNormalSprite, Sprite progressSelectedSprite) {
        this.progressNormalSprite = progressNormalSprite;
        this.progressSelectedSprite = progressSelectedSprite;
        if (progressNormal != null) {
            progressNormal.setSprite(this.progressNormalSprite);
            setSizeChanged(true);
        }
        if (progressSelected != null) {
            progressSelected.setSprite(this.progressSelectedSprite);
            setSizeChanged(true);
        }
    }

    public void setProgress(long progress, long maxValue) {
        // The ratio is clamped to 0..1, and a zero maximum yields 0: 30 of 120 gives 0.25, and 150
        // of 120 gives 1.
        float p = (float) Math.max(0, Math.min(1, maxValue == 0 ? 0 : (double) progress / (double) maxValue));
        // Clipping is only touched when the value actually changes.
        if (p != this.progress) {
            this.progress = p;

            if (this.progressNormal != null) {
                this.progressNormal.setClipping(this.progress, 0, 0, 0);
            }
            if (this.progressSelected != null) {
                this.progressSelected.setClipping(0, 0, 1 - this.progress, 0);
            }
        }
    }

    public void setProgressBarHeight(float h) {
        progressBarHeight = h;
        // A zero or negative height falls back to the control's current height.
        float barHeight = progressBarHeight > 0 ? progressBarHeight : getHeight();
        if (selector != null) {
            selector.setSize(barHeight, barHeight);
        }
    }

    /**
     * Returns the cursor's x coordinate, or -1 when the cursor's z is -1.
     */
    public double getPosition() {
        Vector3d cursor = getCursor();
        return cursor.z != -1 ? cursor.x : -1;
    }

    @Override
    public void focus() {
        super.focus();
        float pos = (float) getPosition();
        if (pos != -1) {
            // The position is scaled by the width, so a position of 0.25 on a bar of width 2
            // places the selector at x 0.5.
            selector.setX(getWidth() * pos);
            selector.setTargetAlpha(1.0f);
        }
    }

    @Override
    public void unfocus() {
        selector.setTargetAlpha(0);
        super.unfocus();
    }
}
