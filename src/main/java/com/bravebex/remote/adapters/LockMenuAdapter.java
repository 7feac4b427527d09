/*
 * Feeds lock-mode items to a paged menu control as a single column of rows, each row a holder with
 * a title textbox and a sprite. The menu asks for counts, creates holders sized to its slots,
 * binds each holder to an item by position, shows or hides it, and unbinds it. The adapter keeps
 * the active mode, and binding and focus changes compare each item's mode with it to choose sprite
 * and text color. A click records the item's mode as active, then passes it and the position to
 * the listener.
 */
package com.bravebex.remote.adapters;

import android.text.TextUtils;

import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.SpriteControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.menus.AbstractPageMenuControl;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.fragments.LockModeFragment;

import java.util.ArrayList;
import java.util.List;

public class LockMenuAdapter implements AbstractPageMenuControl.AbstractPageMenuAdapter<LockMenuAdapter.LockItemHolder> {
    /**
     * The title and sprite children exist only after init, and bindControl dereferences them, so
     * init must run before any bind.
     */
    public static class LockItemHolder extends FrameLayout {
        private TextboxControl titleControl;
        private SpriteControl spriteControl;
        public Sprite hoverSprite, normalSprite, activeSprite;

        public LockItemHolder(SceneManager sceneManager, ResourcesManager resourcesManager,
                              SoundManager soundManager) {
            super(sceneManager, resourcesManager, soundManager);
        }

        @Override
        public void init() {
            super.init();

            // Layout reads the holder's current size, so that size must be set first, as
            // createControl does. With width 10 and height 2, sprite_size is 1.5, the title's
            // width argument is 10 - 1.5 - 0.9 = 7.6, and the sprite's x argument is 10 - 1.5 -
            // 0.3 = 8.2.
            final float width = getWidth();
            final float height = getHeight();

            final float base_padding = 0.3f;
            final float sprite_size = height * 0.75f;

            titleControl = new TextboxControl();
            ControlsBuilder.setBaseProperties(titleControl, base_padding, height / 2f, 0, 0, 0.5f,
                    width - sprite_size - base_padding * 3f, height);
            titleControl.setTextColor(0xFFFFFFFF);
            titleControl.setBackgroundColor(0x0);
            titleControl.setPadding(1f);

            titleControl.setAlpha(1f);
            addControl(titleControl);

            spriteControl = new SpriteControl();
            addControl((Control) ControlsBuilder.setBaseProperties(spriteControl, width - sprite_size - base_padding, height / 2f, 0, 0, 0.5f, sprite_size, sprite_size));
        }

        @Override
        public Control getFocus() {
            return this;
        }
    }

    /**
     * Starts empty so counts are zero before the first update.
     */
    private List<LockModeFragment.LockModeItem> items = new ArrayList<>();
    private SceneManager sceneManager;
    private ResourcesManager resourcesManager;
    private SoundManager soundManager;
    private LockModeFragment.LockMode activeMode = null;
    private OnLockItemClickListener clickListener;

    public LockMenuAdapter(SceneManager sceneManager, ResourcesManager resourcesManager,
                           SoundManager soundManager, OnLockItemClickListener clickListener) {
        this.sceneManager = sceneManager;
        this.resourcesManager = resourcesManager;
        this.soundManager = soundManager;
        this.clickListener = clickListener;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so count and rows follow that list; a
     * null list makes getCount throw.
     */
    public void update(List<LockModeFragment.LockModeItem> items, LockModeFragment.LockMode currentActive) {
        this.items = items;
        HLog.d("currentActive", "update currentActive: " + currentActive);
        activeMode = currentActive;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LockItemHolder createControl(float actual_width, float actual_height) {
        LockItemHolder result = new LockItemHolder(sceneManager, resourcesManager, soundManager);
        ControlsBuilder.setBaseProperties(result, 0, 0, 0f, 0.5f, 0.5f, actual_width, actual_height);
        return result;
    }

    @Override
    public void removeControl(LockItemHolder control) {

    }

    @Override
    public void bindControl(final LockItemHolder control, final int position, int controlIndex) {
        final LockModeFragment.LockModeItem item = items.get(position);
        control.titleControl.setText(item.title);
        // A null or empty sprite name clears that sprite, so a holder bound earlier keeps no
        // sprite from its previous item.
        if (!TextUtils.isEmpty(item.spriteActive)) {
            control.activeSprite = resourcesManager.getSprite(item.spriteActive);
        } else {
            control.activeSprite = null;
        }
        if (!TextUtils.isEmpty(item.spriteHover)) {
            control.hoverSprite = resourcesManager.getSprite(item.spriteHover);
        } else {
            control.hoverSprite = null;
        }
        if (!TextUtils.isEmpty(item.spriteNormal)) {

            control.normalSprite = resourcesManager.getSprite(item.spriteNormal);
        } else {
            control.normalSprite = null;
        }
        // For a non-active item the second check leaves the normal sprite, while the text keeps
        // the focused color until the first unfocus event; the active item gets the active sprite
        // and color.
        if (item.mode != activeMode) {
            control.spriteControl.setSprite(control.hoverSprite);
            control.titleControl.setTextColor(0xFFF19447);
        } else {
            control.spriteControl.setSprite(control.activeSprite);
            control.titleControl.setTextColor(0xFFF78000);
        }
        if (item.mode != activeMode) {
            control.spriteControl.setSprite(control.normalSprite);
        }
        control.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
        control.setFocusable(true);
        control.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control controlTarget) {
                if (item.mode != activeMode) {
                    control.spriteControl.setSprite(control.hoverSprite);
                    control.titleControl.setTextColor(0xFFF19447);
                } else {
                    control.spriteControl.setSprite(control.activeSprite);
                    control.titleControl.setTextColor(0xFFF78000);
                }
            }

            @Override
            public void onControlUnfocused(Control controlTarget) {
                if (item.mode != activeMode) {
                    control.spriteControl.setSprite(control.normalSprite);
                    control.titleControl.setTextColor(0xFFFFFFFF);
                } else {
                    control.spriteControl.setSprite(control.activeSprite);
                    control.titleControl.setTextColor(0xFFF78000);
                }
            }
        });
        control.setOnClickListener(new OnControlClick() {

            @Override
            public void click(Control control) {
                // Only this field changes; rows already bound keep their look until their next
                // focus event or rebind.
                activeMode = item.mode;
                clickListener.onClick(item.mode, position);
            }
        });

        control.setVisible(true);
    }

    @Override
    public void unbindControl(LockItemHolder control) {
        control.setVisible(false);
    }

    @Override
    public int getColumns() {
        return 1;
    }

    @Override
    public int getRows() {
        return items.size();
    }

    @Override
    public void showControl(LockItemHolder control, int controlIndex, float target_x, float target_y, int direction) {
        control.setPosition(target_x, target_y, 0);
        control.setAlpha(1f);
    }

    @Override
    public void hideControl(LockItemHolder control, int controlIndex, float target_x, float target_y, int direction) {
        control.setAlpha(0f);
    }

    public interface OnLockItemClickListener {
        void onClick(LockModeFragment.LockMode mode,int newIndex);
    }
}
