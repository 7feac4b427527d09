/*
 * Holds one keyboard layout fragment per keyboard state and applies each operation to all of them.
 * A subclass fills the sparse array in initLayouts, which the constructor calls before positioning
 * every layout and turning off its visibility checking. getInstance picks the subclass from a
 * language number. Callers then attach the layouts to a frame, register one shared key listener,
 * and use updateState so that only the matching layout is visible.
 */
package com.bravebex.common.controls.keyboard.layouts;

import android.util.SparseArray;

import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.fragments.keyboard.KeyboardLayoutFragment;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

public abstract class AbstractKeyboardLayoutsHolder {
    public static final String TAG = AbstractKeyboardLayoutsHolder.class.getSimpleName();
    protected SceneManager sceneManager;
    protected ResourcesManager resourcesManager;
    protected SoundManager soundManager;
    // keyed by keyboard state: 0 letters, 1 capital letters, 2 symbols
    protected SparseArray<KeyboardLayoutFragment> layouts;
    /**
     * Passed as the column count to every layout's setItems; field initializers run before the
     * constructor body, so initLayouts already sees 10.
     */
    protected int keyColumns = 10;

    public AbstractKeyboardLayoutsHolder(SceneManager sceneManager,
                                         ResourcesManager resourcesManager,
                                         SoundManager soundManager) {
        this.sceneManager = sceneManager;
        this.resourcesManager = resourcesManager;
        this.soundManager = soundManager;
        layouts = new SparseArray<>();
        // Called from the base constructor, so it may use only the inherited fields assigned
        // above; a subclass field set in its own declaration or constructor is still unset at this
        // point.
        initLayouts();
        for (int i = 0; i < layouts.size(); i++) {
            final KeyboardLayoutFragment layout = layouts.get(layouts.keyAt(i));
            // Each layout is placed half its own height above 1.0 on the y axis, so a layout 0.8
            // high sits at y 1.4.
            layout.setPosition(0.0f, 1.0f + layout.getHeight() / 2.0f, 0.0f);
            layout.setVisibilityChecking(false);
        }
    }

    public static AbstractKeyboardLayoutsHolder getInstance(int language, SceneManager sceneManager,
                                                            ResourcesManager resourcesManager,
                                                            SoundManager soundManager) {
        switch (language) {
            case 0:
                return new EnglishKeyboardLayoutsHolder(sceneManager, resourcesManager, soundManager);
            case 1:
                return new ChineseKeyboardLayoutsHolder(sceneManager, resourcesManager, soundManager);
        }
        // Any language other than 0 or 1 yields null, which callers must check before use.
        return null;
    }

    public SparseArray<KeyboardLayoutFragment> getLayouts() {
        return layouts;
    }

    protected abstract void initLayouts();

    public void addLayoutsToFragment(FrameLayout fragment) {
        for (int i = 0; i < layouts.size(); i++)
            fragment.addControl(layouts.get(layouts.keyAt(i)));
    }

    public void removeLayoutsFromFragment(FrameLayout fragment) {
        for (int i = 0; i < layouts.size(); i++)
            fragment.removeControl(layouts.get(layouts.keyAt(i)));
    }

    public void setVisible(boolean isVisible) {
        for (int i = 0; i < layouts.size(); i++)
            layouts.get(layouts.keyAt(i)).setVisible(isVisible);
    }

    public void updateState(int state) {
        for (int i = 0; i < layouts.size(); i++) {
            // Only the layout whose key equals state stays visible; a state with no layout, such
            // as capital letters in a holder that never added one, hides them all.
            layouts.get(layouts.keyAt(i)).setVisible(state == layouts.keyAt(i));
        }
    }

    public void setOnKeyClickListener(KeyboardLayoutFragment.OnKeyboardKeyClickListener listener) {
        for (int i = 0; i < layouts.size(); i++) {
            layouts.get(layouts.keyAt(i)).setOnKeyClickListener(listener);
        }
    }

}
