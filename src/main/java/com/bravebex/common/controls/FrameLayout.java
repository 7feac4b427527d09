/*
 * Groups child controls into one control. Drawing, updates and child storage go to an internal
 * ControlsGroup, while this class keeps a second list of just the nested FrameLayouts so it can
 * pass onStart and onStop down the tree. Gaze hit tests run over the children from the top,
 * focusing the ones hit and unfocusing the rest, and remember the first hit's focus target in
 * lastFocus. That remembered control then decides getFocus, isClickable, isAutoClickAvailable and
 * click, so those answers reflect the latest isLookingAtObject call.
 */
package com.bravebex.common.controls;

import android.support.annotation.NonNull;

import com.bravebex.common.components.Ray;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.specialized.FreezableArrayList;

public class FrameLayout extends Control {

    /**
     * Deepest focus target from the latest hit test; it is reset to null at the start of each test
     * and stays null when no child is hit.
     */
    private Control lastFocus = null;
    /**
     * Holds nested layouts only; addControl, removeControl and removeAllControls keep it in step
     * with the group, and each change is bracketed by freeze and unfreeze.
     */
    private final FreezableArrayList<FrameLayout> layouts = new FreezableArrayList<>();
    private ControlsGroup controlsGroup;
    private boolean started = false;
    private boolean clickableBackground = false;

    /**
     * The group gets this layout as its proxy and a provider whose visibility follows this
     * layout's; the layout itself starts clickable and focusable.
     */
    public FrameLayout(final SceneManager sceneManager, final ResourcesManager resourcesManager, final SoundManager soundManager) {
        super();
        controlsGroup = new ControlsGroup(sceneManager, resourcesManager, soundManager);
        controlsGroup.setProxy(this);
        controlsGroup.setProvider(new ParentProvider() {
            @Override
            public boolean isVisible() {
                return FrameLayout.this.isVisible();
            }
        });
        setClickable(true);
        setFocusable(true);
    }

    public ResourcesManager getResourcesManager() {
        return controlsGroup.resourcesManager;
    }

    public SoundManager getSoundManager() {
        return controlsGroup.soundManager;
    }

    public SceneManager getSceneManager() {
        return controlsGroup.sceneManager;
    }

    @Override
    public void onDraw(@NonNull final GlEngine glEngine, @NonNull final float[] view, @NonNull final float[] headView, @NonNull final float[] perspective, final int eye) {
        // Children are drawn only when this layout is visible and its visibility test for this eye
        // does not report it invisible.
        super.onDraw(glEngine, view, headView, perspective, eye);
        if (!isVisible()) { return; }
        calcModelViewProjection(view, perspective, eye);
        if (getVisibilityTestResult(eye) == VISIBILITY_INVISIBLE) {
            return;
        }
        drawChildren(glEngine, view, headView, perspective, eye);
    }

    /**
     * Protected hook, so subclasses can change how children are drawn.
     */
    protected void drawChildren(final GlEngine glEngine, final float[] view, final float[] headView, final float[] perspective, final int eye) {
        controlsGroup.onDraw(glEngine, view, headView, perspective, eye);
    }

    @Override
    public void onUpdate(final long dtMs) {
        super.onUpdate(dtMs);
        controlsGroup.onUpdate(dtMs);
    }

    /**
     * A nested layout added while this one is started is started at once, so it does not miss the
     * onStart that already went past.
     */
    public void addControl(final Control control) {
        controlsGroup.addControl(control);
        if (control instanceof FrameLayout) {
            final FrameLayout layout = (FrameLayout) control;
            layouts.freeze();
            layouts.add(layout);
            layouts.unfreeze();
            if (started) {
                layout.onStart();
            }
        }
    }

    /**
     * A removed nested layout is stopped only if this layout is started, which mirrors the start
     * it received.
     */
    public void removeControl(final Control control) {
        controlsGroup.removeControl(control);
        if (control instanceof FrameLayout) {
            final FrameLayout layout = (FrameLayout) control;
            layouts.freeze();
            layouts.remove(layout);
            layouts.unfreeze();
            if (started) {
                layout.onStop();
            }
        }
    }

    public Control getControl(final int i) {
        return controlsGroup.getControl(i);
    }

    /**
     * Nested layouts are stopped before the list is cleared; clearing first would leave them
     * started with nothing left to stop them.
     */
    public void removeAllControls() {
        controlsGroup.removeAllControls();
        if (started) {
            sendEventForLayouts(false);
        }
        layouts.freeze();
        layouts.clear();
        layouts.unfreeze();
    }

    public void sortControls() {
        controlsGroup.sortControls();
    }

    @Override
    public boolean isLookingAtObject(final float[] view, @NonNull final Ray ray) {
        lastFocus = null;
        if (!isFocusable() || !isVisible() || view == null) {
            return false;
        }

        // children are tested from the topmost (last added) one
        int n = getChildrenCount();
        for (int i = 0; i < n; i++) {
            Control c = getControl(n - i - 1);
            if (c.isLookingAtObject(view, ray)) {
                // Only the first hit in top-down order sets lastFocus; a nested layout's getFocus
                // hands back its own deepest target.
                if (lastFocus == null) {
                    lastFocus = c.getFocus();
                }
                // Every child that is hit gets focus, not only the first; an already focused child
                // is refocused only when its mode asks for events on every test.
                if (!c.isFocused() || c.getFocusEventsMode() == Control.FOCUS_EVENTS_MODE_ALL) {
                    c.focus();
                }
            } else if (c.isFocused() || c.getFocusEventsMode() == Control.FOCUS_EVENTS_MODE_ALL) {
                // Children that are missed lose focus when they hold it, or on every test under
                // FOCUS_EVENTS_MODE_ALL.
                c.unfocus();
            }
        }

        // True when any child was hit; otherwise falls back to this control's own test.
        return lastFocus != null || super.isLookingAtObject(view, ray);
    }

    @Override
    public void unfocus() {
        super.unfocus();
        // Clears focus down the tree, touching only children that hold it.
        int n = getChildrenCount();
        for (int i = 0; i < n; i++) {
            Control c = getControl(i);
            if (c.isFocused()) {
                c.unfocus();
            }
        }
    }

    public void onStart() {
        started = true;
        sendEventForLayouts(true);
    }

    public void onStop() {
        started = false;
        sendEventForLayouts(false);
    }

    /**
     * The child count is read once after freezing, and each nested layout then receives the same
     * event.
     */
    private void sendEventForLayouts(boolean start) {
        if (layouts.size() > 0) {
            layouts.freeze();
            final int count = layouts.size();
            for (int i = 0; i < count; i++) {
                if (start) {
                    layouts.get(i).onStart();
                } else {
                    layouts.get(i).onStop();
                }
            }
            layouts.unfreeze();
        }
    }

    @Override
    public Control getFocus() {
        // Lets a parent layout reach the deepest focused control in one call.
        return lastFocus != null ? lastFocus : this;
    }

    @Override
    public boolean isAutoClickAvailable() {
        // Needs this control's own permission and then either a clickable background or a focused
        // child that allows it.
        return super.isAutoClickAvailable()
                && (isClickableBackground()
                || (lastFocus != null && lastFocus.isAutoClickAvailable()));
    }

    @Override
    public boolean isClickable() {
        return super.isClickable()
                && (isClickableBackground()
                || (lastFocus != null && lastFocus.isClickable()));
    }

    public int getChildrenCount() {
        return controlsGroup.getChildrenCount();
    }

    public boolean contains(final Control control) {
        return controlsGroup.contains(control);
    }

    @Override
    public void click() {
        // Clicks go to the focused child when it accepts them; otherwise this layout handles the
        // click itself.
        if (lastFocus != null && lastFocus.isClickable()) {
            lastFocus.click();
        } else {
            super.click();
        }
    }

    @Override
    public void dismiss() {
        // Children are removed first, which stops nested layouts if this one is started.
        removeAllControls();
        super.dismiss();
    }

    public ParentProvider getControlsGroupParent() {
        return controlsGroup.getParentProvider();
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isClickableBackground() {
        // A click listener on its own makes the background count as clickable.
        return clickableBackground || clickListener != null;
    }

    public void setClickableBackground(final boolean clickableBackground) {
        this.clickableBackground = clickableBackground;
    }
}
