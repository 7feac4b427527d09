/*
 * Holds an ordered list of child controls, forwards update and draw calls to each, and owns a
 * lazily created Animator that the children use. Children reach the group through the provider
 * field. addControl hands it to them as their parent, and its methods call back into the group's
 * add, remove, animation and resource methods, while its euler getters read the group's euler
 * array. The list is sorted with the children's compare reversed, and re-sorted only on add or
 * sortControls.
 */
package com.bravebex.common.controls;

import android.content.res.Resources;
import android.support.annotation.StringRes;
import android.view.animation.Interpolator;

import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.framework.animation.Animator;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.specialized.FreezableArrayList;
import com.bravebex.common.utils.HLog;

import java.util.Comparator;

/**
 * Base class representing a group of controls.
 * Contains inner collection of controls and delegate calls to them.
 */
public class ControlsGroup extends Entity {

    protected static float PI2 = (float) (Math.PI * 2.);

    /**
     * Last view matrix passed to onDraw; it stays null until the first draw.
     */
    private float[] viewCache = null;
    /**
     * Set by subclasses through setEuler; while it is null the provider reports 0 for each angle.
     */
    private float[] euler = null;

    /**
     * Created on the first startAnimation. clearAnimations drops it, and a new one is created on
     * the next start.
     */
    private Animator animator = null;

    private final FreezableArrayList<Control> controls = new FreezableArrayList<>();

    /**
     * Calls rhs.compare(lhs), reversing Control.compare. Comparable children come before
     * non-comparable ones, a lower sortIndex comes first, and on ties the higher z comes first.
     */
    private Comparator<Control> sComparator = new Comparator<Control>() {
        @Override
        public int compare(Control lhs, Control rhs) {
            return rhs.compare(lhs);
        }
    };

    protected ParentProvider provider = new ParentProvider() {

        @Override
        public float getEulerX() {
            return ControlsGroup.this.euler == null ? 0 : ControlsGroup.this.euler[0];
        }

        @Override
        public float getEulerY() {
            return ControlsGroup.this.euler == null ? 0 : ControlsGroup.this.euler[1];
        }

        @Override
        public float getEulerZ() {
            return ControlsGroup.this.euler == null ? 0 : ControlsGroup.this.euler[2];
        }

        @Override
        public void addControl(Control control) {
            ControlsGroup.this.addControl(control);
        }

        @Override
        public void removeControl(Control control) {
            ControlsGroup.this.removeControl(control);
        }

        @Override
        public ResourcesManager getResourcesManager() {
            return ControlsGroup.this.resourcesManager;
        }

        @Override
        public Animation startAnimation(Animation animation, Entity object, String key, Interpolator interpolator) {
            return ControlsGroup.this.startAnimation(animation, object, key, interpolator);
        }

        @Override
        public void stopAnimation(String key) {
            ControlsGroup.this.stopAnimation(key);
        }

        @Override
        public Animator.AnimationItem getAnimation(String key) {
            return ControlsGroup.this.getAnimation(key);
        }
    };

    public final SceneManager sceneManager;
    public final ResourcesManager resourcesManager;
    public final SoundManager soundManager;

    public ControlsGroup(SceneManager sceneManager, ResourcesManager res, SoundManager sound) {
        // The provider's proxy starts as this group.
        provider.setProxy(this);

        this.sceneManager = sceneManager;
        this.resourcesManager = res;
        this.soundManager = sound;
    }

    public ParentProvider getParentProvider() {
        return provider;
    }

    public void setProvider(ParentProvider provider) {
        this.provider.setParentProvider(provider);
    }

    /**
     * Null restores the group itself as proxy.
     */
    public void setProxy(Entity proxy) {
        provider.setProxy(proxy != null ? proxy : this);
    }

    public float[] getEuler() {
        return euler;
    }

    protected void setEuler(float[] euler) {
        this.euler = euler;
    }

    public float[] getViewCache() {
        return viewCache;
    }

    /**
     * Advances animations before the children so they see this frame's values. An exception from
     * any child is logged and skips the remaining children for this frame; finally always
     * unfreezes the list.
     */
    public void onUpdate(long timeMs) {
        if (animator != null) {
            animator.onUpdate();
        }

        controls.freeze();
        try {
            for (int i = 0; i < controls.size(); i++) {
                controls.get(i).onUpdate(timeMs);
            }
        } catch (Exception e) {
            HLog.e("ControlsGroup", "onUpdate: " + e);
            e.printStackTrace();
        } finally {
            controls.unfreeze();
        }
    }

    public int getChildrenCount() {
        return controls.size();
    }

    /**
     * Dismisses each child while the list is frozen, then clears it. Unlike removeControl, this
     * does not reset the children's parent.
     */
    public void removeAllControls() {
        controls.freeze();
        for (int i = 0; i < controls.size(); i++) {
            controls.get(i).dismiss();
        }
        controls.unfreeze();

        controls.clear();
    }

    public void onDraw(GlEngine gl, float[] view, float[] headView, float[] perspective, int eye) {
        // Stored before drawing so children can read getViewCache during this frame.
        viewCache = view;

        controls.freeze();
        for (int i = 0; i < controls.size(); i++) {
            Control control = controls.get(i);
            control.onDraw(gl, view, headView, perspective, eye);
        }
        controls.unfreeze();
    }

    /**
     * The parent is set before sorting and init, so init can already use the provider. The whole
     * list is re-sorted on each add.
     */
    public void addControl(Control control) {
        control.setParent(provider);

        controls.add(control);
        controls.sort(sComparator);
        control.init();
    }

    /**
     * dismiss runs while the parent is still set; the parent is cleared last.
     */
    public void removeControl(Control control) {
        control.dismiss();
        controls.remove(control);
        control.setParent(null);
    }

    public boolean contains(Control control) {
        return controls.contains(control);
    }

    /**
     * Needed after a child's sortIndex, comparability or z changes, since the order is otherwise
     * set only on add.
     */
    public void sortControls() {
        controls.sort(sComparator);
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public Control getControl(int index) {
        return index >= 0 && index < controls.size() ? controls.get(index) : null;
    }

    public Resources getResources() {
        return resourcesManager != null ? resourcesManager.getResources() : null;
    }

    public String getString(@StringRes int res) {
        return resourcesManager != null ? resourcesManager.getString(res) : null;
    }

    public ResourcesManager getResourcesManager() {
        return resourcesManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public SceneManager getSceneManager() {
        return sceneManager;
    }

    /**
     * The first call creates the animator.
     */
    public Animation startAnimation(Animation animation, Entity object, String key, Interpolator interpolator) {
        if (animator == null) {
            animator = new Animator();
        }

        return animator.startAnimation(animation, object, key, interpolator);
    }

    public void stopAnimation(String key) {
        if (animator != null) {
            animator.stopAnimation(key);
        }
    }

    /**
     * Returns null when no animation has been started since creation or since the last
     * clearAnimations.
     */
    public Animator.AnimationItem getAnimation(String key) {
        return animator != null ? animator.getAnimation(key) : null;
    }

    /**
     * Discards every animation along with the animator; no animation callbacks are called here.
     */
    public void clearAnimations() {
        animator = null;
    }
}
