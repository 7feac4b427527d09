/*
 * Lays out a grid of sprite keys centred on the fragment's origin and forwards clicks on them as
 * KeyItem objects to an OnKeyboardKeyClickListener. setItems and the size setters must be called
 * before init, which builds one SpriteControl per item in row-major order and gives each the
 * item's array index as its uid; click maps that uid back to the item. updateKey and setEnabled
 * act on the controls that init builds.
 */
package com.bravebex.common.fragments.keyboard;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.SpriteControl;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.SceneManager;
import com.bravebex.common.framework.SoundManager;

public class KeyboardLayoutFragment extends FrameLayout implements OnControlClick {
    private KeyItem[] mItems = null;
    private int columns = 0;
    private int rows = 0;

    private float itemWidth = 1.5f;
    private float itemHeight = 1.5f;
    private float spaceHorizontal = 0.5f;
    private float spaceVertical = 0.5f;

    private boolean isEnabled = true;

    private SpriteControl[] controls = null;

    private OnKeyboardKeyClickListener keyClickListener = null;

    public KeyboardLayoutFragment(SceneManager sceneManager, ResourcesManager resourcesManager, SoundManager soundManager) {
        super(sceneManager, resourcesManager, soundManager);
    }

    public void setItemWidth(float width) {
        this.itemWidth = width;
    }

    public void setItemHeight(float height) {
        this.itemHeight = height;
    }

    public void setSpaceHorizontal(float spaceHorizontal) {
        this.spaceHorizontal = spaceHorizontal;
    }

    public void setSpaceVertical(float spaceVertical) {
        this.spaceVertical = spaceVertical;
    }

    /**
     * Replaces the sprite on every item whose key matches, both in the KeyItem and on its control,
     * relying on controls and mItems sharing indexes; before init nothing changes.
     */
    public void updateKey(String key, Sprite sprite) {
        if(controls != null) {
            int i = 0;
            for(KeyItem item: mItems) {
                if(key.equals(item.key)) {
                    SpriteControl control = controls[i];
                    item.sprite = sprite;
                    control.setSprite(sprite);
                }
                i++;
            }
        }
    }

    public void setItems(KeyItem items[], int columns) {
        mItems = items;

        this.columns = columns;
        // Ceiling division: 10 items in 4 columns give 2 + 1 = 3 rows.
        this.rows = (items.length / columns) + ((items.length % columns == 0) ? 0 : 1);
    }

    @Override
    public void init() {
        super.init();

        float w = itemWidth;
        float h = itemHeight;
        float fw = itemWidth + spaceHorizontal;
        float fh = itemHeight + spaceVertical;

        // Centres the grid: with the default sizes fw is 2.0, so 4 columns give sx = -(3 * 2) / 2
        // = -3 and key centres at -3, -1, 1 and 3; the first row starts at -((rows - 1) * fh) / 2
        // and each later row adds fh.
        float sx = -((columns - 1) * fw) / 2;
        float y = -((rows - 1) * fh) / 2;
        float x = sx;

        int column = 0;
        int index = 0;
        controls = new SpriteControl[mItems.length];

        OnControlFocus onControlFocus = new OnControlFocus() {
            @Override
            public void onControlFocused(Control control) {
                // Focused keys grow to 1.4 times their size only while the keyboard is enabled.
                control.setTargetScale(isEnabled ? 1.4f : 1.0f);
            }

            @Override
            public void onControlUnfocused(Control control) {
                control.setTargetScale(1.0f);

            }
        };
        for(KeyItem item: mItems) {
            SpriteControl control = new SpriteControl();
            control.setOnFocusListener(onControlFocus);
            control.setSprite(item.sprite);
            control.setUid(index);
            control.setOnClickListener(this);
            control.setForcedFocus(true);
            control.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
            control.setPivot(0.5f, 0.5f);
            control.setPosition(x, y, 0);
            control.setSize(w, h);

            addControl(control);

            controls[index] = control;

            column++;
            index++;
            // After columns keys, x returns to the row start and y moves one row pitch on.
            if(column >= columns) {
                column = 0;
                x = sx;
                y += fh;
            } else {
                x += fw;
            }
        }
    }

    @Override
    public void click(Control control) {
        // Disabled keys are ignored here even before init; the uid is the item's index in mItems.
        if(keyClickListener != null && isEnabled) {
            keyClickListener.onKeyClicked(mItems[(int)control.getUid()]);
        }
    }

    public void setOnKeyClickListener(OnKeyboardKeyClickListener listener) {
        // Setting a listener also makes the fragment itself clickable.
        setClickable(true);
        keyClickListener = listener;
    }

    public void setEnabled(boolean value) {
        // Controls are toggled only once init has built them; the isEnabled flag alone still
        // blocks clicks and the focus zoom.
        if(isEnabled != value) {
            isEnabled = value;

            if(controls != null) {
                for (SpriteControl control : controls) {
                    control.setClickable(value);
                    control.setFocusable(value);
                }
            }
        }
    }

    //listeners
    public interface OnKeyboardKeyClickListener {
        void onKeyClicked(KeyItem item);
    }
}
