/*
 * Lays keys out on a curved arc instead of a flat grid. setItems sets the grid shape. init then
 * builds one SpriteControl per key, placing each key on a circle of the given radius, with the
 * rows stacked along y. Each control's uid is its index in items. click uses that uid to find the
 * KeyItem and pass it to the listener. Call setItems and the size, spacing and radius setters
 * before init. updateKey and setEnabled only reach the controls after init has created them.
 */
package com.bravebex.common.fragments.keyboard;

import com.bravebex.common.components.KeyItem;
import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.FrameLayout;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.SpriteControl;

public class KeyboardRoundedLayoutFragment extends FrameLayout implements
        OnControlClick {

    /**
     * Key definitions; position i here matches controls[i] and the uid given to that control in
     * init.
     */
    private KeyItem[] items = null;
    private int columns = 0;
    private int rows = 0;

    /**
     * Requested key size; init clamps it to just under the circle's diameter.
     */
    private float itemWidth = 1.5f;
    private float itemHeight = 1.5f;

    private float spaceHorizontal = 0.5f;
    private float spaceVertical = .5f;

    /**
     * Radius of the arc the keys sit on; also used by getAngle to turn chord lengths into angles.
     */
    private float radius = 15;

    private boolean isEnabled = true;

    /**
     * Holds one control per item, in the same order as items; stays null until init runs.
     */
    private SpriteControl[] controls = null;

    private OnKeyboardKeyClickListener keyClickListener = null;

    public KeyboardRoundedLayoutFragment() {
        super(null, null, null);
    }

    public void setItemWidth(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setItemHeight(float itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setSpaceHorizontal(float spaceHorizontal) {
        this.spaceHorizontal = spaceHorizontal;
    }

    public void setSpaceVertical(float spaceVertical) {
        this.spaceVertical = spaceVertical;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public float getHeight() {
        // Reports the flat grid size, not the arc's span: for example, 3 rows with the default 1.5
        // height and 0.5 spacing give 3 * 2.0 = 6.0.
        return rows * (itemHeight + spaceVertical);
    }

    @Override
    public float getWidth() {
        return columns * (itemWidth + spaceHorizontal);
    }

    /**
     * Replaces the sprite of every item whose key equals the given key, including duplicates.
     * Before init the call has no effect at all, and the item's sprite is not changed either.
     */
    public void updateKey(String key, Sprite sprite) {
        if (controls != null) {
            int i = 0;
            for (KeyItem item : items) {
                if (key.equals(item.key)) {
                    SpriteControl control = controls[i];
                    item.sprite = sprite;
                    control.setSprite(sprite);
                }
                i++;
            }
        }
    }

    public void setItems(KeyItem[] items, int columns) {
        this.items = items;
        this.columns = columns;
        // Rounds up so a partial last row still counts: 10 items in 3 columns give 3 rows, and the
        // remainder of 1 makes 4. If columns is 0, the integer division throws
        // ArithmeticException.
        rows = items.length / columns;
        if (items.length % columns != 0) {
            rows++;
        }
    }

    public KeyItem getKey(int index) {
        // Returns null for any index outside items rather than throwing.
        return index >= 0 && index < items.length ? items[index] : null;
    }

    public void setEnabled(boolean value) {
        // Only acts on a real change. Before init, only the flag is stored, but it still gates
        // click() and the focus scale, which both read it live.
        if (isEnabled != value) {
            isEnabled = value;
            if (controls != null) {
                for (SpriteControl control : controls) {
                    control.setClickable(value);
                    control.setFocusable(value);
                }
            }
        }
    }

    public void setOnKeyClickListener(OnKeyboardKeyClickListener listener) {
        // Also marks this layout itself as clickable.
        clickable = true;
        keyClickListener = listener;
    }

    @Override
    public void init() {
        super.init();
        // The diameter is kept just below 2 * radius so that no chord passed to getAngle reaches
        // it. A chord of exactly 2r would make the acos argument -1, and a longer one would
        // produce NaN.
        float diameter = (radius * 2.0f) - 0.001f;
        float w = Math.min(diameter, itemWidth);
        float h = Math.min(diameter, itemHeight);
        float fw = Math.min(diameter, itemWidth + spaceHorizontal);
        float fh = Math.min(diameter, itemHeight + spaceVertical);
        // This is the angle between neighbouring keys. For radius 15 and fw 2, it is acos(1 -
        // 4/450), about 0.133 radians.
        double angleStep = getAngle(fw);
        // Centres each row around angle 0. With 5 columns, the row starts at -2 steps and the
        // angles run from -2s to +2s.
        double startAngle = -((columns - 1) * angleStep / 2);
        double angle = startAngle;
        // Sets the first row's y; each later row adds fh. For 3 rows and fh 2, this gives -2 + 1 =
        // -1, so the rows sit at -1, 1 and 3.
        float y = -(fh * (rows - 1.0f) / 2) + fh / 2.0f;
        int index = 0;
        int column = 0;
        controls = new SpriteControl[items.length];
        OnControlFocus onControlFocus = new OnControlFocus() {

            @Override
            public void onControlFocused(final Control control) {
                // Keys enlarge on focus only while the keyboard is enabled.
                control.setTargetScale(isEnabled ? 1.6f : 1.0f);
            }

            @Override
            public void onControlUnfocused(final Control control) {
                control.setTargetScale(1.0f);
            }
        };
        for (final KeyItem item : items) {
            float x = (float) (Math.sin(angle) * radius);
            // At angle 0 the key sits at z = 0, and keys further out curve back toward negative z.
            // For example, angle 0.133 with radius 15 gives x ≈ 1.99 and z ≈ -0.13.
            float z = (float) (Math.cos(angle) * radius) - radius;
            final SpriteControl control;
            control = new SpriteControl();
            control.setOnFocusListener(onControlFocus);
            control.setSprite(item.sprite);
            // The post-increment is the reason the array slot below is index - 1.
            control.setUid(index++);
            control.setOnClickListener(this);
            control.setPivot(.5f, .5f);
            control.setPosition(x, y, z);
            control.setSize(w, h);
            // Turns each key around Y by the same angle used for its position on the arc.
            control.setPostRotateY(angle);
            angle += angleStep;
            column++;
            // After every full row, the angle returns to the start and y moves up by one row
            // pitch.
            if (column >= columns) {
                column = 0;
                angle = startAngle;
                y += fh;
            }
            addControl(control);
            controls[index - 1] = control;
        }
    }

    @Override
    public void click(Control control) {
        // Clicks are dropped when no listener is set or the keyboard is disabled. The uid is the
        // item index, so getKey maps it back to the KeyItem.
        if (keyClickListener != null && isEnabled) {
            KeyItem item = getKey((int) control.getUid());
            keyClickListener.onKeyClicked(item);
        }
    }

    /**
     * Get the central angle of a circle of {@link #radius} subtended by a chord of the given length
     * @param length size of chord
     * @return Central angle in radians
     */
    private double getAngle(float length) {
        return Math.acos(1 - Math.pow(length, 2) / (2 * Math.pow(radius, 2)));
    }

    /**
     * Receives the KeyItem of the clicked key.
     */
    public interface OnKeyboardKeyClickListener {
        void onKeyClicked(KeyItem item);
    }
}
