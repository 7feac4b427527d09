/*
 * Holds the position, pivot, uniform scale, size, pre- and post-rotations, alpha and tags of one
 * scene object, and turns the transform fields into a cached 4x4 model matrix. Every setter that
 * affects the matrix compares the new value and raises the changed flag only on a real change.
 * getMatrix rebuilds the matrix only while that flag is up, so repeated reads between edits cost
 * nothing. Size setters also raise a separate sizeChanged flag that this class never lowers by
 * itself. A string-keyed get/set layer maps property names onto the same setters, so values can be
 * driven by name as floats, ints, doubles or text.
 */
package com.bravebex.common.controls;

import android.opengl.Matrix;
import android.support.annotation.NonNull;

import java.util.HashSet;

public class Entity {

    /**
     * Dirty flag for the cached matrix; it starts true so the first getMatrix call builds it.
     */
    private boolean changed = true;
    /**
     * Raised by setWidth, setHeight and setDepth on a real change and lowered only through
     * setSizeChanged; it is protected so subclasses can read and reset it directly.
     */
    protected boolean sizeChanged = true;

    /**
     * Column-major 4x4 matrix in the android.opengl.Matrix layout, reused across rebuilds and
     * returned by reference from getMatrix, so a caller writing into it alters the cached value
     * until the next rebuild.
     */
    private float[] matrix = new float[16];

    private float x = 0f;
    private float y = 0f;
    private float z = 0f;
    private float alpha = 1.0f;

    /**
     * Pivot values are multiplied by the matching size, so they act as fractions of width, height
     * and depth: 0 puts the near edge at the position and 0.5 centres the object on it.
     */
    private float pivotX = 0.0f;
    private float pivotY = 0.0f;
    private float pivotZ = 0.0f;
    private float scale = 1.0f;

    private float width = 0.0f;
    private float height = 0.0f;
    private float depth = 0.0f;

    private float postRotateX = 0.0f;
    private float postRotateY = 0.0f;
    private float postRotateZ = 0.0f;
    private float preRotateX = 0.0f;
    private float preRotateY = 0.0f;
    private float preRotateZ = 0.0f;

    /**
     * Created lazily on the first addTag, so entities without tags carry no set and every reader
     * must allow for null.
     */
    private HashSet<String> tags = null;

    public Entity() {
        Matrix.setIdentityM(matrix, 0);
    }


    public float getX() {
        return x;
    }

    /**
     * Assigns and flags the matrix for rebuild only when the value differs; every transform and
     * size setter below follows the same compare-then-flag pattern.
     */
    public void setX(final float x) {
        if (this.x != x) {
            this.x = x;
            changed = true;
        }
    }

    public float getY() {
        return y;
    }

    public void setY(final float y) {
        if (this.y != y) {
            this.y = y;
            changed = true;
        }
    }

    public float getZ() {
        return z;
    }

    public void setZ(final float z) {
        if (this.z != z) {
            this.z = z;
            changed = true;
        }
    }

    public void setPosition(final float x, final float y, final float z) {
        setX(x);
        setY(y);
        setZ(z);
    }


    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(final float pivotX) {
        if (this.pivotX != pivotX) {
            this.pivotX = pivotX;
            changed = true;
        }
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(final float pivotY) {
        if (this.pivotY != pivotY) {
            this.pivotY = pivotY;
            changed = true;
        }
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public void setPivotZ(final float pivotZ) {
        if (this.pivotZ != pivotZ) {
            this.pivotZ = pivotZ;
            changed = true;
        }
    }

    public void setPivot(final float pivotX, final float pivotY) {
        setPivotX(pivotX);
        setPivotY(pivotY);
    }

    public void setPivot(final float pivotX, final float pivotY, final float pivotZ) {
        setPivotX(pivotX);
        setPivotY(pivotY);
        setPivotZ(pivotZ);
    }


    /**
     * Top edge in parent units, ignoring rotations. Example: y=10, height=4, scale=2, pivotY=0.5
     * gives 10 - 4 = 6, and getBottom gives 6 + 8 = 14, so y grows toward the bottom in these edge
     * helpers.
     */
    public float getTop() {
        return y - height * scale * pivotY;
    }

    public float getBottom() {
        float h = height * scale;
        return y - h * pivotY + h;
    }

    /**
     * Same rule on the x axis: x=5, width=2, scale=3, pivotX=0.5 gives a left edge of 2 and a
     * right edge of 8.
     */
    public float getLeft() {
        return x - width * scale * pivotX;
    }

    public float getRight() {
        float w = width * scale;
        return x - w * pivotX + w;
    }


    public float getAlpha() {
        return alpha;
    }

    /**
     * Does not raise changed, because getMatrix does not use alpha.
     */
    public void setAlpha(final float alpha) {
        this.alpha = alpha;
    }


    /**
     * The set keeps a single copy, so adding a tag twice has no extra effect.
     */
    public void addTag(final String tag) {
        if (tags == null) {
            tags = new HashSet<String>();
        }
        tags.add(tag);
    }

    public void removeTag(final String tag) {
        if (tags != null) {
            tags.remove(tag);
        }
    }

    public boolean containsTag(final String tag) {
        return tags != null && tags.contains(tag);
    }


    /**
     * Widens the int to float, so ints beyond 2^24 lose precision; for example, 16777217 is stored
     * as 16777216.
     */
    public boolean setIntValue(final String key, final int value) {
        return setFloatValue(key, value);
    }

    /**
     * Routes a property name to its setter and reports whether the name was recognised. An unknown
     * name returns false and changes nothing, and a null key throws NullPointerException from the
     * string switch. Keys are case-sensitive and mirror the getFloatValue table, so a new property
     * has to be added to both.
     */
    public boolean setFloatValue(final String key, final float value) {
        switch (key) {
            case "x":
                setX(value);
                return true;
            case "y":
                setY(value);
                return true;
            case "z":
                setZ(value);
                return true;
            case "alpha":
                setAlpha(value);
                return true;
            case "width":
                setWidth(value);
                return true;
            case "height":
                setHeight(value);
                return true;
            case "depth":
                setDepth(value);
                return true;
            case "pivotX":
                setPivotX(value);
                return true;
            case "pivotY":
                setPivotY(value);
                return true;
            case "pivotZ":
                setPivotZ(value);
                return true;
            case "scale":
                setScale(value);
                return true;
            case "postRotateX":
                setPostRotateX(value);
                return true;
            case "postRotateY":
                setPostRotateY(value);
                return true;
            case "postRotateZ":
                setPostRotateZ(value);
                return true;
            case "preRotateX":
                setPreRotateX(value);
                return true;
            case "preRotateY":
                setPreRotateY(value);
                return true;
            case "preRotateZ":
                setPreRotateZ(value);
                return true;
            default:
                return false;
        }
    }

    /**
     * The narrowing cast rounds extra digits and turns values beyond float range into infinity.
     */
    public boolean setDoubleValue(final String key, final double value) {
        return setFloatValue(key, (float) value);
    }

    /**
     * Parses with Float.valueOf, so text such as "1.5" or "NaN" is accepted. Any exception,
     * whether from parsing or from a null key in setFloatValue, is swallowed and reported as
     * false.
     */
    public boolean setStringValue(final String key, @NonNull final String value) {
        try {
            return setFloatValue(key, Float.valueOf(value));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Formats the float form, so an x of 3 comes back as "3.0" and an unknown key as "0.0".
     */
    public String getStringValue(final String key) {
        return String.valueOf(getFloatValue(key));
    }

    /**
     * Truncates toward zero, so -1.7 becomes -1.
     */
    public int getIntValue(final String key) {
        return (int) getFloatValue(key);
    }

    /**
     * Unknown keys yield 0f, which cannot be told apart from a property that really is zero; the
     * boolean from the setters is the way to test a name.
     */
    public float getFloatValue(final String key) {
        switch (key) {
            case "x":
                return getX();
            case "y":
                return getY();
            case "z":
                return getZ();
            case "alpha":
                return getAlpha();
            case "width":
                return getWidth();
            case "height":
                return getHeight();
            case "depth":
                return getDepth();
            case "pivotX":
                return getPivotX();
            case "pivotY":
                return getPivotY();
            case "pivotZ":
                return getPivotZ();
            case "scale":
                return getScale();
            case "postRotateX":
                return getPostRotateX();
            case "postRotateY":
                return getPostRotateY();
            case "postRotateZ":
                return getPostRotateZ();
            case "preRotateX":
                return getPreRotateX();
            case "preRotateY":
                return getPreRotateY();
            case "preRotateZ":
                return getPreRotateZ();
            default:
                return 0f;
        }
    }

    public double getDoubleValue(final String key) {
        return getFloatValue(key);
    }


    public float getScale() {
        return scale;
    }

    public void setScale(final float scale) {
        if (this.scale != scale) {
            this.scale = scale;
            changed = true;
        }
    }


    public float getWidth() {
        return width;
    }

    /**
     * Raises both flags: the matrix depends on size through the pivot offset, and sizeChanged
     * tells subclasses the geometry is stale.
     */
    public void setWidth(final float width) {
        if (this.width != width) {
            this.width = width;
            sizeChanged = true;
            changed = true;
        }
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(final float height) {
        if (this.height != height) {
            this.height = height;
            sizeChanged = true;
            changed = true;
        }
    }

    public float getDepth() {
        return depth;
    }

    public void setDepth(final float depth) {
        if (this.depth != depth) {
            this.depth = depth;
            sizeChanged = true;
            changed = true;
        }
    }

    public void setSize(final float width, final float height) {
        setWidth(width);
        setHeight(height);
    }

    public void setSize(final float width, final float height, final float depth) {
        setWidth(width);
        setHeight(height);
        setDepth(depth);
    }

    public boolean isSizeChanged() {
        return sizeChanged;
    }

    public void setSizeChanged(final boolean sizeChanged) {
        this.sizeChanged = sizeChanged;
    }


    public float getPostRotateX() {
        return postRotateX;
    }

    /**
     * Angles here are in degrees, the unit android.opengl.Matrix.rotateM takes.
     */
    public void setPostRotateX(final float degree) {
        if (postRotateX != degree) {
            postRotateX = degree;
            changed = true;
        }
    }

    /**
     * Java picks this radian overload only for double arguments; float and int arguments resolve
     * to the degree version, so setPostRotateX(1) means one degree, not one radian.
     */
    @SuppressWarnings("unused")
    public void setPostRotateX(final double radians) {
        setPostRotateX((float) Math.toDegrees(radians));
    }


    public float getPostRotateY() {
        return postRotateY;
    }

    public void setPostRotateY(final float degree) {
        if (postRotateY != degree) {
            postRotateY = degree;
            changed = true;
        }
    }

    @SuppressWarnings("unused")
    public void setPostRotateY(final double radians) {
        setPostRotateY((float) Math.toDegrees(radians));
    }


    public float getPostRotateZ() {
        return postRotateZ;
    }

    public void setPostRotateZ(final float degree) {
        if (postRotateZ != degree) {
            postRotateZ = degree;
            changed = true;
        }
    }

    @SuppressWarnings("unused")
    public void setPostRotateZ(final double radians) {
        setPostRotateZ((float) Math.toDegrees(radians));
    }


    public float getPreRotateX() {
        return preRotateX;
    }

    public void setPreRotateX(final float degree) {
        if (preRotateX != degree) {
            preRotateX = degree;
            changed = true;
        }
    }

    @SuppressWarnings("unused")
    public void setPreRotateX(final double radians) {
        setPreRotateX((float) Math.toDegrees(radians));
    }


    public float getPreRotateY() {
        return preRotateY;
    }

    public void setPreRotateY(final float degree) {
        if (preRotateY != degree) {
            preRotateY = degree;
            changed = true;
        }
    }

    @SuppressWarnings("unused")
    public void setPreRotateY(final double radians) {
        setPreRotateY((float) Math.toDegrees(radians));
    }


    public float getPreRotateZ() {
        return preRotateZ;
    }

    public void setPreRotateZ(final float degree) {
        if (preRotateZ != degree) {
            preRotateZ = degree;
            changed = true;
        }
    }

    @SuppressWarnings("unused")
    public void setPreRotateZ(final double radians) {
        setPreRotateZ((float) Math.toDegrees(radians));
    }


    /**
     * Takes radians: setPostRotation(1.0, 0.0) turns about 57.3 degrees, while setPostRotation(1f,
     * 0f) turns one degree.
     */
    @SuppressWarnings("unused")
    public void setPostRotation(final double radiansX, final double radiansY) {
        setPostRotateX(radiansX);
        setPostRotateY(radiansY);
    }

    public void setPostRotation(final float degreeX, final float degreeY) {
        setPostRotateX(degreeX);
        setPostRotateY(degreeY);
    }

    @SuppressWarnings("unused")
    public void setPreRotation(final double radiansX, final double radiansY) {
        setPreRotateX(radiansX);
        setPreRotateY(radiansY);
    }

    public void setPreRotation(final float degreeX, final float degreeY) {
        setPreRotateX(degreeX);
        setPreRotateY(degreeY);
    }

    @SuppressWarnings("unused")
    public void setPostRotation(final double radiansX, final double radiansY, final double radiansZ) {
        setPostRotateX(radiansX);
        setPostRotateY(radiansY);
        setPostRotateZ(radiansZ);
    }

    public void setPostRotation(final float degreeX, final float degreeY, final float degreeZ) {
        setPostRotateX(degreeX);
        setPostRotateY(degreeY);
        setPostRotateZ(degreeZ);
    }

    @SuppressWarnings("unused")
    public void setPreRotation(final double radiansX, final double radiansY, final double radiansZ) {
        setPreRotateX(radiansX);
        setPreRotateY(radiansY);
        setPreRotateZ(radiansZ);
    }

    public void setPreRotation(final float degreeX, final float degreeY, final float degreeZ) {
        setPreRotateX(degreeX);
        setPreRotateY(degreeY);
        setPreRotateZ(degreeZ);
    }


    /**
     * Rebuilds only when changed. Because rotateM, translateM and scaleM each multiply on the
     * right, a vertex passes through the steps in reverse order: shift by the pivot offset,
     * uniform scale, post-rotations in Z, X, Y order, move to the position, then pre-rotations in
     * Z, X, Y order. Pre-rotations therefore swing the object around the parent origin, while
     * post-rotations turn it about its pivot.
     */
    public float[] getMatrix() {
        if (isChanged()) {

            // Lowered up front; any later setter call raises it again and forces the next rebuild.
            setChanged(false);

            // Resets the reused array, since every step below multiplies onto its current content.
            Matrix.setIdentityM(matrix, 0);

            final float preRotateYValue = getPreRotateY();
            // A zero angle is skipped because rotating by zero is the identity.
            if (preRotateYValue != 0.0f) {
                Matrix.rotateM(matrix, 0, preRotateYValue, 0.0f, 1.0f, 0.0f);
            }

            final float preRotateXValue = getPreRotateX();
            if (preRotateXValue != 0.0f) {
                Matrix.rotateM(matrix, 0, preRotateXValue, 1.0f, 0.0f, 0.0f);
            }

            final float preRotateZValue = getPreRotateZ();
            if (preRotateZValue != 0.0f) {
                Matrix.rotateM(matrix, 0, preRotateZValue, 0.0f, 0.0f, 1.0f);
            }

            // This translation sits between the two rotation groups, and that placement is what
            // separates pre- from post-rotation.
            Matrix.translateM(matrix, 0, getX(), getY(), getZ());

            final float postRotateYValue = getPostRotateY();
            if (postRotateYValue != 0.0f) {
                Matrix.rotateM(matrix, 0, postRotateYValue, 0.0f, 1.0f, 0.0f);
            }

            final float postRotateXValue = getPostRotateX();
            if (postRotateXValue != 0.0f) {
                Matrix.rotateM(matrix, 0, postRotateXValue, 1.0f, 0.0f, 0.0f);
            }

            final float postRotateZValue = getPostRotateZ();
            if (postRotateZValue != 0.0f) {
                Matrix.rotateM(matrix, 0, postRotateZValue, 0.0f, 0.0f, 1.0f);
            }

            final float scaleValue = getScale();
            // A scale of exactly 1 is skipped only to save work; the result is identical.
            if (scaleValue != 1.0f) {
                Matrix.scaleM(matrix, 0, scaleValue, scaleValue, scaleValue);
            }

            // Moves the pivot point to the local origin so that scaling and post-rotation act
            // around it. Without rotations, and with x=5, width=2, pivotX=0.5, scale=3, local x 0
            // becomes -1, then -3, then 2, and local x 2 becomes 8, matching getLeft and getRight.
            Matrix.translateM(matrix, 0,
                    -getWidth() * getPivotX(),
                    -getHeight() * getPivotY(),
                    -getDepth() * getPivotZ()
            );
        }

        return matrix;
    }

    /**
     * Public, so callers can force a rebuild with true or suppress one with false; the next
     * getMatrix acts on the flag as it stands.
     */
    public void setChanged(final boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
