/*
 * Abstract base for a scene control that sits under a ParentProvider and combines its own
 * transform and alpha with the parent's. setTargetAlpha and setTargetScale start keyed animations
 * through the parent. Their callbacks write values back through setFloatValue with "alphaOnly" and
 * "scaleOnly", which call the base setters directly, so target_alpha is not reset while animating.
 * calcModelViewProjection fills the shared modelView and modelViewProjection arrays and records a
 * per-eye visibility result from the bounding box. getCursorPosition reuses modelView with the
 * head matrix to intersect a ray with the control's rectangle and writes the hit into one shared
 * cursor vector.
 */
package com.bravebex.common.controls;

import android.opengl.Matrix;
import android.opengl.Visibility;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.BaseInterpolator;

import com.bravebex.common.components.Ray;
import com.bravebex.common.framework.BoundingBox;
import com.bravebex.common.framework.GeometryHelpers;
import com.bravebex.common.framework.ParentProvider;
import com.bravebex.common.framework.ResourcesManager;
import com.bravebex.common.framework.TouchInfo;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.framework.animation.Animator;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.utils.HLog;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

public abstract class Control extends Entity {

    /**
     * Values for focusEventsMode; this class only stores and returns the mode.
     */
    public static final byte FOCUS_EVENTS_MODE_SINGLE = 0;
    public static final byte FOCUS_EVENTS_MODE_ALL = 1;

	/**
	 * Scratch storage for getCursorPosition: the three rectangle reference points after
	 * transformation by modelView, kept both as arrays and as vectors for the intersection helper.
	 */
	protected final float[] objS1Vec = new float[4];
	protected final float[] objS2Vec = new float[4];
	protected final float[] objS3Vec = new float[4];
    protected final Vector3d S1 = new Vector3d();
    protected final Vector3d S2 = new Vector3d();
    protected final Vector3d S3 = new Vector3d();

    /**
     * Hit point returned by getCursorPosition. It is reset to (0, 0, -1) on each call and shared
     * by all callers, so a held reference changes on the next query.
     */
    protected final Vector3d cursor = new Vector3d(0, 0, -1);

    protected long uid = -1;
	protected float[] modelViewProjection = new float[16]; // Model-view-projection product used for the visibility test
	/**
	 * Also overwritten by getCursorPosition with headView times the world matrix, so after a
	 * cursor query it no longer holds the draw-time product.
	 */
	protected float[] modelView = new float[16]; // Last computed model-view product

	/**
	 * Output buffer for getMatrix when a parent exists; the same array is returned each time, so a
	 * kept reference changes on the next call.
	 */
	private float[] matrix = new float[16];

    /**
     * Dimensions are refreshed by updateSize; its vertices and indices feed visibilityTest.
     */
    private BoundingBox boundingBox = new BoundingBox();

    protected int focusEventsMode = FOCUS_EVENTS_MODE_SINGLE;

	/**
	 * Last requested end values for the target setters. setAlpha also overwrites target_alpha, so
	 * a direct assignment counts as the new target.
	 */
	protected float target_scale = 1.0f;
	protected float target_alpha = 1.0f;

	/**
	 * Holds parent alpha, own alpha and their product from the last parented getAlpha call; the
	 * product is reused while both inputs match.
	 */
	private float[] cachedAlpha = new float[] {0, 0, 0};

	protected boolean clickable = false;
    protected boolean focused = false;
    /**
     * When true, isVisible reports false once the control's own alpha reaches 0.
     */
    protected boolean disableWhenTransparent = true;

    /**
     * Tri-state flags: -1 means unset, 0 off, 1 on. An unset focusable defers to clickable, and an
     * unset autoClick behaves like on.
     */
    private int autoClick = -1;
    private int focusable = -1;
    protected boolean isVisible = true;
    private boolean comparable = true;
    /**
     * In compare, a higher sortIndex returns -1 against a lower one; equal indices fall back to z.
     */
    protected int sortIndex = 0;
    private boolean forcedFocus = false;

    public static final byte VISIBILITY_INVISIBLE = 0;
    public static final byte VISIBILITY_PARTIAL = 1;
    public static final byte VISIBILITY_VISIBLE = 2;

    /**
     * Last visibilityTest result for each eye index 0 to 2. calcModelViewProjection skips eyes
     * outside that range, while getVisibilityTestResult indexes without a check.
     */
    private byte[] testVisibilityResults = new byte[]{0, 0, 0};

    /**
     * When false, visibilityTest skips the box test and reports VISIBILITY_PARTIAL.
     */
    private boolean visibilityChecking = true;

    protected OnControlTouch touchListener = null;
	protected OnControlClick clickListener = null;
    protected OnControlFocus focusListener = null;

	protected ParentProvider parent = null;

    /**
     * Homogeneous local corners of the control's rectangle: the origin, (width, 0, 0) and (0,
     * height, 0). getCursorPosition fills in width and height before each transform.
     */
    private float[] s1Vec = new float[] { 0, 0, 0, 1};
    private float[] s2Vec = new float[] { 0, 0, 0, 1};
    private float[] s3Vec = new float[] { 0, 0, 0, 1};

    /**
     * Keys are built from hashCode, so each control's alpha and scale animations are stored and
     * looked up under its own names in the parent's animator.
     */
    private String animationScaleTag = "scale" + hashCode();
    private String animationAlphaTag = "alpha" + hashCode();

    /**
     * Duration for a full unit of change. Both target animations scale it by the distance, e.g.
     * alpha 1 to 0.25 runs 0.75 × 400 = 300.
     */
    protected static final float ALPHA_ANIMATION_TIME = 400;


    public void setParent(ParentProvider parentProvider) {
        this.parent = parentProvider;
    }

    public ParentProvider getParent() {
        return parent;
    }

    @Override
    public float getAlpha() {
        if (parent == null) {
            return super.getAlpha();
        }
        float parentAlpha = parent.getAlpha();
        float alpha = super.getAlpha();

        if (parentAlpha != cachedAlpha[0] || alpha != cachedAlpha[1]) {
            float newAlpha = parentAlpha * alpha;

            cachedAlpha[0] = parentAlpha;
            cachedAlpha[1] = alpha;
            cachedAlpha[2] = newAlpha;

            return newAlpha;
        }

        return cachedAlpha[2];
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        this.target_alpha = alpha;
    }

    /**
     * Per-frame hook with no work here; ControlsGroup.onUpdate calls it for each child.
     */
    public void onUpdate(long timeMs) {

    }

    public float getTargetAlpha() {
        return target_alpha;
    }

    /**
     * Animates own alpha, not the parent-multiplied value, toward v. With no parent, or when the
     * parent returns no animation, the value is applied at once.
     */
    public void setTargetAlpha(final float v) {
        float currentAlpha = getControlAlpha();
        // Without a parent there is no animator, so only a changed target is applied immediately
        // and logged.
        if (parent == null) {
            if (target_alpha != v) {
                target_alpha = v;
                HLog.e("control", "can't start animation without parent: alpha = " + currentAlpha + "  target: " + v);
                setAlpha(v);
            }
            return;
        }

        final Animator.AnimationItem animationItem = parent.getAnimation(animationAlphaTag);
        // Returns early when already at v, or when a running animation under this tag is already
        // heading to v. A different v starts a new animation under the same tag.
        if (v == currentAlpha || (target_alpha == v && animationItem != null && !animationItem.isStopped())) {
            return;
        }

        HLog.d("control", "setTargetAlpha: " + v + " this.targetAlpha: " + target_alpha);
        target_alpha = v;

        ResourcesManager rm = parent.getResourcesManager();
        // Decelerates when fading down and accelerates when fading up; it is null when the parent
        // has no resources manager.
        BaseInterpolator interpolator = rm == null ? null : (currentAlpha > v ? rm.getDecelerateInterpolator() : rm.getAccelerateInterpolator());
        Animation animation = parent.startAnimation(new Animation() {

            private long duration;

            float start_alpha = 0;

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
            public void onStart(Entity object) {
                // Start value and duration are read when the animation starts, not when it is
                // queued, so the length matches the remaining distance, e.g. 0.2 to 1 gives 0.8 ×
                // 400 = 320.
                start_alpha = getControlAlpha();
                float dx = Math.abs(start_alpha - v);

                duration = (long) (ALPHA_ANIMATION_TIME * dx);
            }

            @Override
            public void onAnimate(Entity object, float progress) {
                // Goes through "alphaOnly" so setAlpha's target update is bypassed and
                // target_alpha keeps v.
                object.setFloatValue("alphaOnly", Utilities.interpolate(progress, 0, 1, start_alpha, v));
            }

            @Override
            public void onStop(Entity object) {

            }

            @Override
            public void onCancelled(Entity object) {

            }
        }, this, animationAlphaTag, interpolator);

        // Fallback when the parent could not start an animation: jump straight to v.
        if (animation == null) {
            HLog.e("control", "can't start animation");
            setAlpha(v);
        }
    }

    /**
     * Same scheme as setTargetAlpha applied to scale, sharing its duration constant.
     */
    public void setTargetScale(final float v) {
        float currentValue = getScale();
        if (parent == null) {
            if (target_scale != v) {
                target_scale = v;
                HLog.e("control", "can't start animation without parent: scale = " + currentValue + "  target: " + v);
                setScale(v);
            }
            return;
        }

        final Animator.AnimationItem animationItem = parent.getAnimation(animationScaleTag);
        if (v == currentValue || (target_scale == v && animationItem != null && !animationItem.isStopped())) {
            return;
        }

        target_scale = v;

        ResourcesManager rm = parent.getResourcesManager();
        BaseInterpolator interpolator = rm == null ? null : (currentValue > v ? rm.getDecelerateInterpolator() : rm.getAccelerateInterpolator());
        Animation animation = parent.startAnimation(new Animation() {

            private long duration;

            float start_scale = 0;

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
            public void onStart(Entity object) {
                start_scale = object.getFloatValue("scale");
                // E.g. scale 1 to 1.5 gives 0.5 × 400 = 200.
                float dx = Math.abs(start_scale - v);

                duration = (long) (ALPHA_ANIMATION_TIME * dx);
            }

            @Override
            public void onAnimate(Entity object, float progress) {
                // "scaleOnly" routes to the base setScale.
                object.setFloatValue("scaleOnly", Utilities.interpolate(progress, 0, 1, start_scale, v));
            }

            @Override
            public void onStop(Entity object) {

            }

            @Override
            public void onCancelled(Entity object) {

            }
        }, this, animationScaleTag, interpolator);

        if (animation == null) {
            HLog.e("control", "can't start animation");
            setScale(v);
        }
    }

	/**
	 * The base draw only refreshes the bounding box. The flag is cleared first, so each
	 * invalidation causes one update.
	 */
	public void onDraw(@NonNull GlEngine glEngine, @NonNull float[] view,
                       @NonNull float[] headView, @NonNull float[] perspective, int eye) {
        if (isSizeChanged()) {
            setSizeChanged(false);
            updateSize();
        }
	}

    /**
     * Defers the bounding-box update to the next onDraw.
     */
    public void invalidateSize() {
        setSizeChanged(true);
    }

	public void init() {
    }

	public void dismiss() {

	}

    /**
     * The box must match the current dimensions for visibilityTest to reflect the control's
     * extent.
     */
    public void updateSize() {
        boundingBox.setDimensions(getWidth(), getHeight(), getDepth());
    }

    /**
     * An explicit setFocusable wins; while it is unset, a clickable control counts as focusable.
     */
    public boolean isFocusable() {
        return focusable == 1 || clickable && focusable == -1;
	}

	public void setFocusable(boolean isFocusable) {
        this.focusable = isFocusable ? 1 : 0;
	}

	/**
	 * The transparency check uses own alpha, not the parent-multiplied value.
	 */
	public boolean isVisible() {
		return isVisible && (!disableWhenTransparent || super.getAlpha() > 0);
	}

    /**
     * Runs the platform mesh visibility test on the bounding box triangles with the last
     * modelViewProjection and stores the result as a byte. Without vertices or indices it reports
     * VISIBILITY_INVISIBLE.
     */
    private byte visibilityTest() {
        byte result = VISIBILITY_INVISIBLE;

        if (visibilityChecking) {

            float[] vertices = boundingBox.getVertices();
            char[] indices = boundingBox.getIndices();

            if (vertices != null && indices != null) {
                result = (byte) Visibility.visibilityTest(modelViewProjection, 0, vertices, 0, indices, 0, indices.length);
            }
        } else {
            result = VISIBILITY_PARTIAL;
        }

        return result;
    }

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	public void setDisableWhenTransparent(boolean isDisable) {
		this.disableWhenTransparent = isDisable;
	}

	public float getControlAlpha() {
		return super.getAlpha();
	}

	/**
	 * The view argument is used as the head matrix for getCursorPosition. Because the cursor
	 * starts at z = -1, a z of 0 or more means the intersection helper wrote a point.
	 */
	public boolean isLookingAtObject(float[] view, Ray ray) {
		return isFocusable() && isVisible() && view != null && getCursorPosition(view, ray).z >= 0;
	}

	/**
	 * World transform: the parent matrix times the own matrix, so the own transform applies inside
	 * the parent's frame.
	 */
	@Override
	public float[] getMatrix() {
		if (parent != null) {
			Matrix.multiplyMM(matrix, 0, parent.getMatrix(), 0, super.getMatrix(), 0);
			return matrix;
		}
		return super.getMatrix();
	}

	/**
	 * Local matrix only, ignoring any parent.
	 */
	public float[] getControlMatrix() {
        return super.getMatrix();
    }

	/**
	 * Computes perspective × view × world; it must run for an eye before that eye's visibility
	 * result is meaningful.
	 */
	protected void calcModelViewProjection(float[] view, float[] perspective, int eye) {
		Matrix.multiplyMM(modelView, 0, view, 0, getMatrix(), 0);
		Matrix.multiplyMM(modelViewProjection, 0, perspective, 0, modelView, 0);

        if (eye >= 0 && eye < testVisibilityResults.length) {
            testVisibilityResults[eye] = visibilityTest();
        }
	}

    public byte getVisibilityTestResult(int eye) {
        return testVisibilityResults[eye];
    }

    /**
     * True if any eye slot holds a non-zero result; slots keep old values until tested again.
     */
    public boolean isInViewBounds() {
        return testVisibilityResults[1] != 0 || testVisibilityResults[2] != 0 || testVisibilityResults[0] != 0;
    }

	/**
	 * Transforms the rectangle's origin, width corner and height corner into head space, then
	 * intersects the ray with the square they span.
	 */
	public Vector3d getCursorPosition(float[] headView, Ray ray) {
        cursor.set(0, 0, -1);

		Matrix.multiplyMM(modelView, 0, headView, 0, getMatrix(), 0);

        s2Vec[0] = getWidth();
		s3Vec[1] = getHeight();

		Matrix.multiplyMV(objS1Vec, 0, modelView, 0, s1Vec, 0);
        Matrix.multiplyMV(objS2Vec, 0, modelView, 0, s2Vec, 0);
        Matrix.multiplyMV(objS3Vec, 0, modelView, 0, s3Vec, 0);

        S1.set(objS1Vec[0], objS1Vec[1], objS1Vec[2]);
        S2.set(objS2Vec[0], objS2Vec[1], objS2Vec[2]);
        S3.set(objS3Vec[0], objS3Vec[1], objS3Vec[2]);

        GeometryHelpers.intersectRayWithSquare(cursor, ray, S1, S2, S3);

		return cursor;
	}

    public Vector3d getCursor() {
        return cursor;
    }

    /**
     * The listener is notified on every call, even when the control is already focused.
     */
    public void focus() {
		focused = true;

        if (focusListener != null) {
            focusListener.onControlFocused(this);
        }
	}

	public void unfocus() {
		focused = false;

        if (focusListener != null) {
            focusListener.onControlUnfocused(this);
        }
	}

	public boolean isFocused() {
		return focused;
	}

	/**
	 * A null listener also clears clickable, which makes the control non-focusable while focusable
	 * is unset.
	 */
	public void setOnClickListener(OnControlClick listener) {
		clickable = listener != null;
		clickListener = listener;
	}

	public OnControlTouch getOnTouchListener() {
		return touchListener;
	}

	public void setOnTouchListener(OnControlTouch l) {
		touchListener = l;
	}

    /**
     * Turns focusable on even when the listener is null.
     */
    public void setOnFocusListener(OnControlFocus listener) {
        focusable = 1;
        focusListener = listener;
    }

    public void click() {
		if (clickListener != null) {
			clickListener.click(this);
		}
	}

	public boolean onTouchEvent(@NonNull TouchInfo ti, @Nullable Control currentFocus) {
		return touchListener != null && touchListener.onTouchEvent(ti, currentFocus);
	}

    /**
     * Comparable controls rank above non-comparable ones, and two non-comparable controls compare
     * equal. Among comparable controls a higher sortIndex returns -1, e.g. 2 against 1, then z
     * decides via Float.compare.
     */
    public int compare(Control that) {
        if (isComparable() || that.isComparable()) {

            if (isComparable() && !that.isComparable()) {
                return 1;
            } else if (!isComparable() && that.isComparable()) {
                return -1;
            }

            if (sortIndex != that.sortIndex) {
                return sortIndex > that.sortIndex ? -1 : 1;
            }
            return Float.compare(getZ(), that.getZ());
        }
        return 0;
    }

    public boolean isComparable() {
        return comparable;
    }

    public void setComparable(boolean comparable) {
        this.comparable = comparable;
    }

    public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean isClickable) {
        clickable = isClickable;
	}

    public boolean isAutoClickAvailable() {
        return autoClick != 0 && isClickable();
    }

    public void setAutoClick(boolean enable) {
        autoClick = enable ? 1 : 0;
    }

	public long getUid() {
		return uid;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

    public void setSortIndex(int index) {
        sortIndex = index;
    }

    /**
     * A plain control reports itself as the focus target.
     */
    public Control getFocus() {
        return this;
    }

    @Override
    public boolean setFloatValue(String property, float value) {
        boolean result;

        switch (property) {
            case "visible":
                result = true;
                setVisible(value > 0);
                break;
            case "scaleOnly":
                result = true;
                super.setScale(value);
                break;
            case "alphaOnly":
                result = true;
                super.setAlpha(value);
                break;
            default:
                result = super.setFloatValue(property, value);
        }

        return result;
    }

    @Override
    public float getFloatValue(String property) {
        float result;

        switch (property) {
            case "visible":
                // Reports effective visibility, including the transparency rule.
                result = isVisible() ? 1 : 0;
                break;
            default:
                result = super.getFloatValue(property);
        }

        return result;
    }

    public boolean isForcedFocus() {
        return forcedFocus;
    }

    public void setForcedFocus(boolean forcedFocus) {
        this.forcedFocus = forcedFocus;
    }

    public int getFocusEventsMode() {
        return focusEventsMode;
    }

    public void setFocusEventsMode(int mode) {
        focusEventsMode = mode;
    }

    public void setVisibilityChecking(boolean checkVisibility) {
        this.visibilityChecking = checkVisibility;
    }
}
