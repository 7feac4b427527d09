/*
 * A curved progress bar built from three children. A CurvedDoubleImageControl blends background
 * and fill textures by value/max. A fully transparent CurvedRectangleControl receives gaze focus
 * and hit positions. An ImageControl selector fades in where the gaze meets the bar. Settings are
 * kept in fields and copied to the children in init, and setters forward to the children only once
 * they exist. When the rectangle reports focus, its cursor's normalized x places and rotates the
 * selector through the progress child's getCoord and getAngle.
 */
package com.bravebex.common.controls;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.ControlsBuilder;
import com.bravebex.common.framework.ResourcesManager;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

public class CurvedProgressControl
    extends FrameLayout implements OnControlFocus {

    private CurvedDoubleImageControl progress;
    private CurvedRectangleControl rectangle;
    private ImageControl selector;

    private SharedTexture sharedTextureNormal = null;
    private SharedTexture sharedTextureFilled = null;
    private SharedTexture sharedTextureSelector = null;
    private double angle = Math.PI;
    private double pivotAngle = 0.5f;
    private int sides = 20;
    private int value = 0;
    /**
     * Starting at 1 keeps the initial value/max ratio at 0.
     */
    private int max = 1;
    /**
     * 0 means use the control height for the selector. The same rule for progressHeight means half
     * the height.
     */
    private float selectorSize = 0f;
    private float progressHeight = 0f;

    public CurvedProgressControl(ResourcesManager resourcesManager) {
        super(null, resourcesManager, null);

        setForcedFocus(true);
        setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
    }

    public void setProgress(int value, int max) {
        // A negative value or a max below 1 is ignored and the old pair is kept. A value above max
        // is accepted and clamped when converted.
        if(value >= 0 && max >= 1) {
            this.value = value;
            this.max = max;

            if(progress != null) {
                // The ratio is clamped to 0..1. For example, 3 of 4 gives 0.75, and 5 of 4 gives
                // 1.
                float progressNormal = (float)Math.max(0, Math.min(1, max == 0 ? 0 : (double)value / (double)max));
                progress.setProgress(progressNormal);
            }
        }
    }

    @Override
    public void init() {
        super.init();

        getResourcesManager().getResources();
        float width = getWidth();
        float height = getHeight();
        float depth = getDepth();
        float halfWidth = width / 2f;
        float halfHeight = height / 2f;
        // This local shadows the field. Zero or negative falls back to half the control height.
        float progressHeight = this.progressHeight;
        if(progressHeight <= 0) {
            progressHeight = height / 2f;
        }

        progress = new CurvedDoubleImageControl();
        ControlsBuilder
            .setBaseProperties(progress, 0f, halfHeight, 0f, 0f, 0.5f, 0f, width, progressHeight, depth);
        progress.setAngle(angle);
        progress.setPivotAngle(pivotAngle);
        progress.setFocusable(false);
        // Children are ordered by sort index: rectangle 0, progress 1, selector 10.
        progress.setSortIndex(1);
        progress.setClickable(false);
        progress.setVisibilityChecking(false);
        progress.setSharedTexture(sharedTextureNormal, sharedTextureFilled);
        // Applies any setProgress call made before init, when the progress child did not exist
        // yet.
        progress.setProgress((float)Math.max(0, Math.min(1, max == 0 ? 0 : (double)value / (double)max)));
        addControl(progress);

        rectangle = new CurvedRectangleControl();
        ControlsBuilder
            .setBaseProperties(rectangle, 0f, 0f, 0.2f, 0.f, 0.f, 0.f, width, height, depth);
        rectangle.setAngle(angle);
        rectangle.setPivotAngle(pivotAngle);
        rectangle.setSortIndex(0);
        // The rectangle gets alpha 0 below but must keep sending focus callbacks to this control,
        // which registers as its listener.
        rectangle.setDisableWhenTransparent(false);
        rectangle.setClickable(false);
        rectangle.setForcedFocus(true);
        rectangle.setFocusEventsMode(Control.FOCUS_EVENTS_MODE_ALL);
        rectangle.setAlpha(0);
        rectangle.setOnFocusListener(this);
        addControl(rectangle);

        float selectorSize = this.selectorSize > 0 ? this.selectorSize : height;

        selector = new ImageControl();
        ControlsBuilder
            .setBaseProperties(selector, halfWidth, halfHeight, getDepth() - 0.2f, 0.5f, 0.5f, selectorSize, selectorSize);
        selector.setSharedTexture(sharedTextureSelector);
        selector.setSortIndex(10);
        selector.setFocusable(false);
        selector.setClickable(false);
        // The selector starts hidden, and the focus callbacks fade it in and out through
        // setTargetAlpha.
        selector.setAlpha(0);
        addControl(selector);
    }

    @Override
    public Control getFocus() {
        // Focus resolves to this composite itself rather than to one of its children.
        return this;
    }

    public double getPosition()
    {
        Vector3d cursor = rectangle.getCursor();
        // Returns the rectangle's last cursor x, a 0..1 position along the curve, or -1 when its
        // hit test missed.
        return cursor.z != -1 ? cursor.x : -1;
    }

    @Override
    public void onControlFocused(Control control) {
        if(rectangle == control) {
            float pos = (float)getPosition();
            // On a miss the selector keeps its previous place and alpha.
            if(pos != -1)
            {
                float halfDepth = getDepth() / 2f;

                // Worked example: with angle PI, pivotAngle 0.5 and pos 0.5, getCoord gives (0, 0,
                // halfDepth - 0.1). The selector then sits at x = width/2 and z = depth - 0.1,
                // with rotation -0. At pos 0, the rotation is -PI/2.
                Vector3d position = progress.getCoord(pos, halfDepth - 0.1f);

                // getCoord is centred on the arc's axis, so half the width and half the depth are
                // added to express it in this control's coordinates.
                selector.setX(getWidth() / 2 + (float)position.x);
                selector.setZ((float)position.z + halfDepth);
                selector.setPostRotation(0, -progress.getAngle(pos));
                selector.setTargetAlpha(1);
            }
        }
    }

    @Override
    public void onControlUnfocused(Control control) {
        if(rectangle == control) {
            selector.setTargetAlpha(0);
        }
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        // The value is stored either way so init can apply it. It is forwarded only when the
        // children already exist.
        this.angle = angle;

        if(progress != null) {
            progress.setAngle(angle);
        }

        if(rectangle != null) {
            rectangle.setAngle(angle);
        }
    }

    public void setSides(int sides) {
        this.sides = sides;
    }

    public void setPivotAngle(float pivotAngle) {
        this.pivotAngle = pivotAngle;

        if(progress != null) {
            progress.setPivotAngle(pivotAngle);
        }

        if(rectangle != null) {
            rectangle.setPivotAngle(pivotAngle);
        }
    }

    /**
     * Textures are stored for init and forwarded once children exist. The progress child binds
     * them without taking ownership.
     */
    public void setSharedTexture(SharedTexture backgroundTexture, SharedTexture progressTexture, SharedTexture selectorTexture) {
        this.sharedTextureNormal = backgroundTexture;
        this.sharedTextureFilled = progressTexture;
        this.sharedTextureSelector = selectorTexture;

        if(progress != null) {
            progress.setSharedTexture(backgroundTexture, progressTexture);
        }

        if(selector != null) {
            selector.setSharedTexture(selectorTexture);
        }
    }

    public void setSelectorSize(float selectorSize) {
        // Read only in init, so it has no effect once the children are built.
        this.selectorSize = selectorSize;
    }

    public void setProgressHeight(float progressHeight) {
        this.progressHeight = progressHeight;
    }
}
