/*
 * Shows a modal page: a dark translucent panel that slides in from the right while fading in, then
 * slides left while fading out before the scene dismisses itself. Subclasses put their content
 * into the panel through fillPage. The page closes through the single OK action, or through any
 * click the superclass does not handle while touchForHide is set. Both animations are started on
 * the panel under the same tag. Whenever no animation object is returned, the final state is
 * applied at once instead.
 */
package com.bravebex.common.framework;

import android.support.annotation.Nullable;

import com.bravebex.common.R;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.framework.animation.Animation;

import java.util.ArrayList;

public class MessageScene extends ActionsScene {

    /**
     * Durations scale with the distance still to travel: 10 per unit of x when hiding, 20 per unit
     * when showing.
     */
    protected final long HIDE_PAGE_ANIMATION_TIME = 10;
    protected final long SHOW_PAGE_ANIMATION_TIME = 20;
    /**
     * Hiding ends at x = -30, to the left. Showing starts at x = 40, to the right. The resting
     * position is x = 0.
     */
    protected final float HIDE_PAGE_ANIMATION_X = - 30.0f;
    protected final float SHOW_PAGE_ANIMATION_START_X = 40.0f;

    protected FrameLayout frameLayout = null;
    /**
     * When this is false, unhandled clicks are reported as not consumed and the page stays open.
     */
    protected boolean touchForHide = true;

    public MessageScene(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
        setSize(18.0f, 18.0f);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setZ(10.0f);
        setRangeY((float)(Math.PI / 2d));
        showPage();
    }

    @Override
    public boolean onClick(@Nullable Control control) {
        // The result is true if the superclass consumed the click or the page started hiding; it
        // is false only for an unhandled click with touchForHide off.
        if (!super.onClick(control)) {
           if (touchForHide) {
               hidePage();
           } else {
               return false;
           }
        }
        return true;
    }

    protected void hidePage() {
        if (frameLayout != null) {
            Animation anim = provider.startAnimation(new Animation() {
                private long duration;
                float start_alpha = 0.0f, x = 0.0f;

                @Override
                public long getStartDelay() {
                    return 0;
                }

                @Override
                public int getLoops() {
                    return 1;
                }

                @Override
                public long getDuration() {
                    return duration;
                }

                @Override
                public void onStart(Entity entity) {
                    start_alpha = entity.getAlpha();
                    x = entity.getX();
                    // Example: from the resting x = 0, deltaX is 30 and the duration is 300. From
                    // x = 40 it is 700. The Math.max keeps the duration at least 1 when the panel
                    // already sits at -30.
                    float deltaX = Math.abs(x - HIDE_PAGE_ANIMATION_X);
                    duration = Math.max(1, (long) (HIDE_PAGE_ANIMATION_TIME * deltaX));
                    entity.setIntValue("visible", 1);
                }

                @Override
                public void onAnimate(Entity entity, float kFactor) {
                    entity.setAlpha(Utilities.interpolate(kFactor, 0.0f, 1.0f, start_alpha, 0.0f));
                    entity.setX(Utilities.interpolate(kFactor, 0.0f, 1.0f, x, HIDE_PAGE_ANIMATION_X));
                }

                // onStop and onCancelled both dismiss, so an interrupted hide still closes the
                // scene.
                @Override
                public void onStop(Entity entity) {
                    entity.setIntValue("visible", 0);
                    MessageScene.this.dismiss();
                }

                @Override
                public void onCancelled(Entity entity) {
                    MessageScene.this.dismiss();
                }
            }, frameLayout, "page_message_" + hashCode(), (frameLayout.getX() == 0.0f ? resourcesManager.getAccelerateInterpolator() : resourcesManager.getLinearInterpolator()));

            // With no animation started, the panel jumps to its hidden end state and the scene
            // dismisses immediately.
            if (anim == null) {
                frameLayout.setAlpha(0.0f);
                frameLayout.setX(HIDE_PAGE_ANIMATION_X);
                frameLayout.setVisible(false);
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    protected void showPage() {
        // The panel and its background are built only once, so calling showPage again just replays
        // the entrance animation.
        if (frameLayout == null) {
            frameLayout = new FrameLayout(sceneManager, resourcesManager, soundManager);
            frameLayout.setSize(getWidth(), getHeight());
            frameLayout.setPivot(0.5f, 0.5f);
            // The panel starts transparent and offset to x = 40, which is where the show animation
            // begins.
            frameLayout.setPosition(SHOW_PAGE_ANIMATION_START_X, 0.0f, 0.0f);
            frameLayout.setAlpha(0.0f);
            addControl(frameLayout);

            RectangleControl background = new RectangleControl();
            background.setZ(0.2f);
            background.setSize(getWidth(), getHeight());
            background.setColor(0.12f, 0.12f, 0.12f);
            background.setAlpha(0.8f);
            frameLayout.addControl(background);

            fillPage(frameLayout);
        }
        Animation anim = provider.startAnimation(new Animation() {
            private long duration;
            float start_alpha = 0.0f, x = SHOW_PAGE_ANIMATION_START_X;

            @Override
            public long getStartDelay() {
                return 0;
            }

            @Override
            public int getLoops() {
                return 1;
            }

            @Override
            public long getDuration() {
                return duration;
            }

            @Override
            public void onStart(Entity entity) {
                entity.setIntValue("visible", 1);
                start_alpha = entity.getAlpha();
                x = entity.getX();
                // Example: starting from x = 40, the duration is 20 * 40 = 800. Starting at 0, it
                // is clamped to 1.
                float deltaX = Math.abs(x);
                duration = Math.max(1, (long) (SHOW_PAGE_ANIMATION_TIME * deltaX));
            }

            @Override
            public void onAnimate(Entity entity, float kFactor) {
                entity.setAlpha(Utilities.interpolate(kFactor, 0.0f, 1.0f, start_alpha, 1.0f));
                entity.setX(Utilities.interpolate(kFactor, 0.0f, 1.0f, x, 0.0f));
            }

            @Override
            public void onStop(Entity entity) {
                entity.setIntValue("visible", 1);
            }

            @Override
            public void onCancelled(Entity entity) {
            }
        }, frameLayout, "page_message_" + hashCode(), resourcesManager.getDecelerateInterpolator());

        // Without an animation, the panel jumps straight to its shown state.
        if (anim == null) {
            frameLayout.setAlpha(1.0f);
            frameLayout.setVisible(true);
            frameLayout.setX(0.0f);
        }
    }

    /**
     * This is empty here. Subclasses override it to add their controls to the panel, and it is
     * called once when the panel is first built.
     */
    public void fillPage(FrameLayout layout) {

    }

    @Override
    protected ArrayList<ActionItem> getActions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        // Action ID 0 must match the case in onActionClicked that hides the page.
        actions.add(new ActionItem(0, R.drawable.check_icon_normal, R.drawable.check_icon_pressed, resourcesManager.getString(R.string.actionbar_ok)));
        return actions;
    }

    @Override
    public void onActionClicked(int actionID) {
        switch (actionID) {
            case 0:
                hidePage();
                break;
        }
    }
}
