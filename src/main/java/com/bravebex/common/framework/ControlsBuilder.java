/*
 * Static factory helpers that build a configured control in one call. Each one creates a control,
 * applies position, pivot and size, then sets its look, sort order and listeners. The long
 * createRectangle and createSimpleButton overloads do the work, while the shorter ones fill in
 * zero or null defaults. getColorComponent splits packed integer colors into 0-to-1 channels.
 * Simple buttons are built from an inflated layout, and their text, color and background are
 * applied in a callback.
 */
package com.bravebex.common.framework;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bravebex.common.R;
import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.components.Sprite;
import com.bravebex.common.controls.ButtonControl;
import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.controls.ImageControl;
import com.bravebex.common.controls.OnControlClick;
import com.bravebex.common.controls.OnControlFocus;
import com.bravebex.common.controls.RectangleControl;
import com.bravebex.common.controls.TextboxControl;
import com.bravebex.common.controls.ViewControl;

public class ControlsBuilder {
    /**
     * Returns the entity it was given so calls can be nested or chained. The size here has no
     * depth, unlike the nine-value overload.
     */
    public static Entity setBaseProperties(@NonNull Entity entity, float posX, float posY, float posZ, float pivotX, float pivotY, float sizeX, float sizeY) {
        entity.setPosition(posX, posY, posZ);
        entity.setPivot(pivotX, pivotY);
        entity.setSize(sizeX, sizeY);
        return entity;
    }

    public static Entity setBaseProperties(@NonNull Entity entity, float posX, float posY, float posZ, float pivotX, float pivotY, float pivotZ, float sizeX, float sizeY, float sizeZ) {
        entity.setPosition(posX, posY, posZ);
        entity.setPivot(pivotX, pivotY, pivotZ);
        entity.setSize(sizeX, sizeY, sizeZ);
        return entity;
    }

    public static RectangleControl createRectangle(float posX, float posY, float posZ, float pivotX, float pivotY, float sizeX, float sizeY, int color, boolean autoclick) {
        // Defaults to sort index 0 and no click or focus listener.
        return createRectangle(posX, posY, posZ, pivotX, pivotY, sizeX, sizeY, color, 0, autoclick, null, null);
    }

    public static RectangleControl createRectangle(float posX, float posY, float posZ, float pivotX, float pivotY, float sizeX, float sizeY, int color, int sortIndex, boolean autoclick, OnControlClick onControlClick, OnControlFocus onFocusListener) {
        RectangleControl rectangleControl = new RectangleControl();
        setBaseProperties(rectangleControl, posX, posY, posZ, pivotX, pivotY, sizeX, sizeY);
        // Reads the int as ARGB: index 2 is red, 1 is green, 0 is blue and 3 is alpha, each scaled
        // to the range 0 through 1.
        rectangleControl.setColor(getColorComponent(color, 2), getColorComponent(color, 1), getColorComponent(color, 0));
        rectangleControl.setAlpha(getColorComponent(color, 3));
        rectangleControl.setAutoClick(autoclick);
        rectangleControl.setSortIndex(sortIndex);
        rectangleControl.setOnClickListener(onControlClick);
        rectangleControl.setOnFocusListener(onFocusListener);

        return rectangleControl;
    }

    public static ButtonControl createButton(float posX, float posY, float posZ, float pivotX, float pivotY, float sizeX, float sizeY, Sprite normalIcon, Sprite activeIcon, int uid, OnControlClick onControlClick) {
        ButtonControl buttonControl = new ButtonControl();
        setBaseProperties(buttonControl, posX, posY, posZ, pivotX, pivotY, sizeX, sizeY);
        buttonControl.setUid(uid);

        // A null icon skips the setter, leaving whatever sprite the button already holds.
        if (normalIcon != null) {
            buttonControl.setNormalSprite(normalIcon);
        }
        if (activeIcon != null) {
            buttonControl.setActiveSprite(activeIcon);
        }

        buttonControl.setOnClickListener(onControlClick);

        return buttonControl;
    }

    public static TextboxControl createTextboxControl(float x, float y, float z, float pivotX, float pivotY, float sizeW, float sizeH, int color, int sortIndex, String text) {
        TextboxControl textboxControl = new TextboxControl();

        setBaseProperties(textboxControl, x, y, z, pivotX, pivotY, sizeW, sizeH);

        textboxControl.setTextColor(color);
        textboxControl.setSortIndex(sortIndex);
        textboxControl.setText(text);

        return textboxControl;
    }

    public static ImageControl createImageControl(float x, float y, float z, float pivotX, float pivotY, float sizeW, float sizeH, int sortIndex, @Nullable SharedTexture texture) {
        ImageControl imageControl = new ImageControl();

        setBaseProperties(imageControl, x, y, z, pivotX, pivotY, sizeW, sizeH);

        imageControl.setSortIndex(sortIndex);

        if (texture != null) {
            imageControl.setSharedTexture(texture);
        }

        return imageControl;
    }

    public static ViewControl createSimpleButton(ResourcesManager resourcesManager, float x, float y, float z, float pivotX, float pivotY, float sizeW, float sizeH, float fontSize, int sortIndex, String text, int uid, OnControlClick onControlClick) {
        // Both short overloads pass 0 for font color and background, which the inflate callback
        // treats as keeping the layout's own value.
        return createSimpleButton(resourcesManager, x, y, z, pivotX, pivotY, sizeW, sizeH, fontSize, sortIndex, 0, text, 0, uid, onControlClick, null);
    }
    public static ViewControl createSimpleButton(ResourcesManager resourcesManager, float x, float y, float z, float pivotX, float pivotY, float sizeW, float sizeH, float fontSize, int sortIndex, String text, int uid, OnControlClick onControlClick, OnControlFocus onControlFocus) {
        return createSimpleButton(resourcesManager, x, y, z, pivotX, pivotY, sizeW, sizeH, fontSize, sortIndex, 0, text, 0, uid, onControlClick, onControlFocus);
    }

    /**
     * Parameters used inside the anonymous listeners are final because Java lets inner classes
     * capture only effectively final locals. Unlike the other factories, this one sets a fixed
     * size and does not go through setBaseProperties.
     */
    public static ViewControl createSimpleButton(final ResourcesManager resourcesManager, float x, float y, float z, float pivotX, float pivotY, float sizeW, float sizeH, final float fontSize, int sortIndex, final int fontColor, final String text, @DrawableRes final int bitmapBackgroundId, int uid, final OnControlClick onControlClick, final OnControlFocus onControlFocus) {
        final ViewControl viewControl = new ViewControl(resourcesManager);
        viewControl.setPivot(pivotX, pivotY);
        viewControl.setFixedSize(sizeW, sizeH);
        viewControl.setPosition(x, y, z);
        viewControl.setUid(uid);
        viewControl.setLayoutId(R.layout.simple_button);
        viewControl.setOnInflateListener(new ViewControl.OnViewInflateListener() {
            @Override
            public void OnViewInflated(@NonNull View view) {
                if (bitmapBackgroundId != 0) {
                    view.setBackgroundResource(bitmapBackgroundId);
                }

                // The cast assumes R.layout.simple_button holds a TextView with the id title; any
                // other view type there throws ClassCastException.
                TextView title = (TextView) view.findViewById(R.id.title);

                title.setText(text);
                if (fontColor != 0) {
                    title.setTextColor(fontColor);
                }

                // A size of 0 keeps the layout's size. Any other value is taken in pixels rather
                // than scaled points.
                if (fontSize != 0f) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }

                // Runs after the background and text are applied, so the control is invalidated
                // with the final view contents.
                viewControl.invalidateView();
            }
        });
        viewControl.setOnClickListener(onControlClick);
        // Focus drives the pressed look: gaining focus presses the view and losing it releases it.
        viewControl.setOnFocusListener(new OnControlFocus() {
            @Override
            public void onControlFocused(Control view) {
                // Acting only when the pressed state actually changes means a repeated focus call
                // neither re-invalidates the view nor fires the caller's listener twice. A null
                // onControlFocus just skips the forwarding.
                if (!viewControl.isPressed()) {
                    viewControl.setPressed(true);
                    viewControl.invalidateView();
                    if (onControlFocus != null) {
                        onControlFocus.onControlFocused(view);
                    }
                }
            }

            @Override
            public void onControlUnfocused(Control view) {
                if (viewControl.isPressed()) {
                    viewControl.setPressed(false);
                    viewControl.invalidateView();

                    if (onControlFocus != null) {
                        onControlFocus.onControlUnfocused(view);
                    }
                }
            }
        });
        viewControl.invalidateView();

        return viewControl;
    }

    public static float getColorComponent(int color, int index) {
        // Shift first, then mask. For 0x80FF0000, index 3 shifts right 24 with sign extension to
        // 0xFFFFFF80, the mask leaves 0x80, and 128 / 255 gives about 0.502; index 2 gives 0xFF,
        // so 1.0.
        return (float)((color >> index * 8) & 0xff) / 255.0f;
    }
}
