/*
 * An Entity that works in one of two modes. In the first, it mirrors another entity set as its
 * proxy. In the second, it chains to a parent provider. While a proxy is set, getters read from
 * the proxy and nearly every setter is ignored, so the object becomes a read-only view. Without a
 * proxy but with a parent provider, alpha is multiplied by the parent's alpha and the transform
 * matrix is premultiplied by the parent's matrix. Scene services such as adding controls,
 * resources, animations, Euler angles and visibility are also passed up the chain. At the root of
 * the chain these return null or 0, report visible, or do nothing.
 */
package com.bravebex.common.framework;

import android.opengl.Matrix;
import android.view.animation.Interpolator;

import com.bravebex.common.controls.Control;
import com.bravebex.common.controls.Entity;
import com.bravebex.common.framework.animation.Animation;
import com.bravebex.common.framework.animation.Animator;

public class ParentProvider extends Entity {
    /**
     * getMatrix writes into this buffer and returns it when a parent provider is set, so each call
     * overwrites the previous result. Callers must copy it to keep it.
     */
    protected float[] matrix = new float[16];

    /**
     * The cache holds the parent alpha, this entity's own alpha and their product, so getAlpha
     * only multiplies when either input changes.
     */
    private float[] cachedAlpha = {0.0f, 0.0f, 0.0f};
    private ParentProvider parentProvider = null;
    /**
     * When this is set, the object mirrors this entity instead of using its own state.
     */
    private Entity proxy = null;

    public ParentProvider() {

    }

    /**
     * The argument becomes the proxy, not the parent provider.
     */
    public ParentProvider(Entity parent) {
        this.proxy = parent;
    }

    @Override
    public float getX() {
        return (proxy != null ? proxy.getX() : super.getX());
    }

    @Override
    public void setX(float x) {
        // Setters are dropped while a proxy is set, so the write reaches neither the proxy nor
        // this object. The same rule applies to the other position, pivot, alpha, scale, size and
        // rotation setters below.
        if (proxy == null) {
            super.setX(x);
        }
    }

    @Override
    public float getY() {
        return (proxy != null ? proxy.getY() : super.getY());
    }

    @Override
    public void setY(float y) {
        if (proxy == null) {
            super.setY(y);
        }
    }

    @Override
    public float getZ() {
        return (proxy != null ? proxy.getZ() : super.getZ());
    }

    @Override
    public void setZ(float z) {
        if (proxy == null) {
            super.setZ(z);
        }
    }

    @Override
    public void setPosition(float x, float y, float z) {
        if (proxy == null) {
            super.setPosition(x, y, z);
        }
    }

    @Override
    public float getPivotX() {
        return (proxy != null ? proxy.getPivotX() : super.getPivotX());
    }

    @Override
    public void setPivotX(float pivotX) {
        if (proxy == null) {
            super.setPivotX(pivotX);
        }
    }

    @Override
    public float getPivotY() {
        return (proxy != null ? proxy.getPivotY() : super.getPivotY());
    }

    @Override
    public void setPivotY(float pivotY) {
        if (proxy == null) {
            super.setPivotY(pivotY);
        }
    }

    @Override
    public void setPivot(float ax, float ay) {
        if (proxy == null) {
            super.setPivot(ax, ay);
        }
    }

    @Override
    public float getTop() {
        return (proxy != null ? proxy.getTop() : super.getTop());
    }

    @Override
    public float getBottom() {
        return (proxy != null ? proxy.getBottom() : super.getBottom());
    }

    @Override
    public float getLeft() {
        return (proxy != null ? proxy.getLeft() : super.getLeft());
    }

    @Override
    public float getRight() {
        return (proxy != null ? proxy.getRight() : super.getRight());
    }

    @Override
    public void setAlpha(float alpha) {
        if (proxy == null) {
            super.setAlpha(alpha);
        }
    }

    @Override
    public boolean setIntValue(String name, int value) {
        // With a proxy set, this returns false without storing the value. The float and double
        // variants behave the same way.
        return (proxy == null ? super.setIntValue(name, value) : false);
    }

    @Override
    public boolean setFloatValue(String name, float value) {
        return (proxy == null ? super.setFloatValue(name, value) : false);
    }

    @Override
    public boolean setDoubleValue(String name, double value) {
        return (proxy == null ? super.setDoubleValue(name, value) : false);
    }

    @Override
    public int getIntValue(String name) {
        return (proxy != null ? proxy.getIntValue(name) : super.getIntValue(name));
    }

    @Override
    public float getFloatValue(String name) {
        return (proxy != null ? proxy.getFloatValue(name) : super.getFloatValue(name));
    }

    @Override
    public double getDoubleValue(String name) {
        return (proxy != null ? proxy.getDoubleValue(name) : super.getDoubleValue(name));
    }

    @Override
    public float getScale() {
        return (proxy != null ? proxy.getScale() : super.getScale());
    }

    @Override
    public void setScale(float scale) {
        if (proxy == null) {
            super.setScale(scale);
        }
    }

    @Override
    public float getWidth() {
        return (proxy != null ? proxy.getWidth() : super.getWidth());
    }

    @Override
    public void setWidth(float width) {
        if (proxy == null) {
            super.setWidth(width);
        }
    }

    @Override
    public float getHeight() {
        return (proxy != null ? proxy.getHeight() : super.getHeight());
    }

    @Override
    public void setHeight(float height) {
        if (proxy == null) {
            super.setHeight(height);
        }
    }

    @Override
    public void setSize(float width, float height) {
        if (proxy == null) {
            super.setSize(width, height);
        }
    }

    @Override
    public boolean isSizeChanged() {
        return (proxy != null ? proxy.isSizeChanged() : super.isSizeChanged());
    }

    @Override
    public void setSizeChanged(boolean changed) {
        // Unlike the other setters, this one forwards to the proxy, so the size-changed flag can
        // be cleared on the proxy through this object.
        if (proxy != null) {
            proxy.setSizeChanged(changed);
        } else {
            super.setSizeChanged(changed);
        }
    }

    @Override
    public float getPostRotateX() {
        return (proxy != null ? proxy.getPostRotateX() : super.getPostRotateX());
    }

    @Override
    public void setPostRotateX(float rx) {
        if (proxy == null) {
            super.setPostRotateX(rx);
        }
    }

    @Override
    public void setPostRotateX(double rx) {
        if (proxy == null) {
            super.setPostRotateX(rx);
        }
    }

    @Override
    public float getPostRotateY() {
        return (proxy != null ? proxy.getPostRotateY() : super.getPostRotateY());
    }

    @Override
    public void setPostRotateY(float ry) {
        if (proxy == null) {
            super.setPostRotateY(ry);
        }
    }

    @Override
    public void setPostRotateY(double ry) {
        if (proxy == null) {
            super.setPostRotateY(ry);
        }
    }

    @Override
    public float getPostRotateZ() {
        return (proxy != null ? proxy.getPostRotateZ() : super.getPostRotateZ());
    }

    @Override
    public void setPostRotateZ(float rz) {
        if (proxy == null) {
            super.setPostRotateZ(rz);
        }
    }

    @Override
    public void setPostRotateZ(double rz) {
        if (proxy == null) {
            super.setPostRotateZ(rz);
        }
    }

    @Override
    public float getPreRotateX() {
        return (proxy != null ? proxy.getPreRotateX() : super.getPreRotateX());
    }

    @Override
    public void setPreRotateX(float rx) {
        if (proxy == null) {
            super.setPreRotateX(rx);
        }
    }

    @Override
    public void setPreRotateX(double rx) {
        if (proxy == null) {
            super.setPreRotateX(rx);
        }
    }

    @Override
    public float getPreRotateY() {
        return (proxy != null ? proxy.getPreRotateY() : super.getPreRotateY());
    }

    @Override
    public void setPreRotateY(float ry) {
        if (proxy == null) {
            super.setPreRotateY(ry);
        }
    }

    @Override
    public void setPreRotateY(double ry) {
        if (proxy == null) {
            super.setPreRotateY(ry);
        }
    }

    @Override
    public float getPreRotateZ() {
        return (proxy != null ? proxy.getPreRotateZ() : super.getPreRotateZ());
    }

    @Override
    public void setPreRotateZ(float rz) {
        if (proxy == null) {
            super.setPreRotateZ(rz);
        }
    }

    @Override
    public void setPreRotateZ(double rz) {
        if (proxy == null) {
            super.setPreRotateZ(rz);
        }
    }

    @Override
    public void setPostRotation(double rx, double ry) {
        if (proxy == null) {
            super.setPostRotation(rx, ry);
        }
    }

    @Override
    public void setPostRotation(float rx, float ry) {
        if (proxy == null) {
            super.setPostRotation(rx, ry);
        }
    }

    @Override
    public void setPreRotation(double rx, double ry) {
        if (proxy == null) {
            super.setPreRotation(rx, ry);
        }
    }

    @Override
    public void setPreRotation(float rx, float ry) {
        if (proxy == null) {
            super.setPreRotation(rx, ry);
        }
    }

    @Override
    public void setPostRotation(double rx, double ry, double rz) {
        if (proxy == null) {
            super.setPostRotation(rx, ry, rz);
        }
    }

    @Override
    public void setPostRotation(float rx, float ry, float rz) {
        if (proxy == null) {
            super.setPostRotation(rx, ry, rz);
        }
    }

    @Override
    public void setPreRotation(double rx, double ry, double rz) {
        if (proxy == null) {
            super.setPreRotation(rx, ry, rz);
        }
    }

    @Override
    public void setPreRotation(float rx, float ry, float rz) {
        if (proxy == null) {
            super.setPreRotation(rx, ry, rz);
        }
    }

    @Override
    public void setChanged(boolean isChanged) {
        if (proxy == null) {
            super.setChanged(isChanged);
        }
    }

    @Override
    public boolean isChanged() {
        return (proxy != null ? proxy.isChanged() : super.isChanged());
    }

    @Override
    public float getAlpha() {
        // The proxy's alpha wins outright. At the root, the entity's own alpha is returned.
        // Otherwise the effective alpha is the parent's alpha times this one: a parent at 0.5 and
        // own alpha 0.8 give 0.4. Because this recurses, alpha compounds along the whole chain.
        if (proxy != null) {
            return proxy.getAlpha();
        } else if (parentProvider == null) {
            return super.getAlpha();
        } else {
            float parentAlpha = parentProvider.getAlpha();
            float currentAlpha = super.getAlpha();
            // If neither input has changed since the last call, the cached product is returned.
            // The initial all-zero cache also matches 0 × 0, so that case returns 0.
            if (parentAlpha != cachedAlpha[0] || currentAlpha != cachedAlpha[1]) {
                cachedAlpha[0] = parentAlpha;
                cachedAlpha[1] = currentAlpha;
                parentAlpha *= currentAlpha;
                return (cachedAlpha[2] = parentAlpha);
            } else {
                return cachedAlpha[2];
            }
        }
    }

    public boolean isVisible () {
        // Only the chain decides this. The root reports true, and neither this object's alpha nor
        // its proxy is consulted.
        return (parentProvider == null || parentProvider.isVisible());
    }

    public float getEulerX() {
        // Euler angles come from the root of the chain, which has none of its own here, so a root
        // returns 0.
        return (parentProvider != null ? parentProvider.getEulerX() : 0.0f);
    }

    public float getEulerY() {
        return (parentProvider != null ? parentProvider.getEulerY() : 0.0f);
    }

    public float getEulerZ() {
        return (parentProvider != null ? parentProvider.getEulerZ() : 0.0f);
    }

    public void addControl(Control control) {
        // At the root, adding a control has no effect, and removeControl behaves the same way.
        if (parentProvider != null) {
            parentProvider.addControl(control);
        }
    }

    public void removeControl(Control control) {
        if (parentProvider != null) {
            parentProvider.removeControl(control);
        }
    }

    public ResourcesManager getResourcesManager() {
        // This is null at the root, so callers must handle a null manager.
        return (parentProvider != null ? parentProvider.getResourcesManager() : null);
    }

    public Animation startAnimation(Animation animation, Entity owner, String tag, Interpolator interpolator) {
        // This returns null at the root. Callers can treat null as "no animation started" and
        // apply the end state themselves.
        return (parentProvider != null ? parentProvider.startAnimation(animation, owner, tag, interpolator) : null);
    }

    public void stopAnimation(String tag) {
        if (parentProvider != null) {
            parentProvider.stopAnimation(tag);
        }
    }

    public Animator.AnimationItem getAnimation(String tag) {
        return (parentProvider != null ? parentProvider.getAnimation(tag) : null);
    }

    public void setParentProvider(ParentProvider parent) {
        // Passing null makes this object a root: alpha and matrix then use only its own values,
        // and services become no-ops.
        this.parentProvider = parent;
    }

    public ParentProvider getParentProvider() {
        return this.parentProvider;
    }

    public Entity getProxy() {
        return this.proxy;
    }

    public void setProxy(Entity proxy) {
        // Setting a proxy makes most setters inert and redirects reads. Passing null restores this
        // object's own state.
        this.proxy = proxy;
    }

    @Override
    public float[] getMatrix() {
        // A proxy's matrix is returned directly. Otherwise the result is parent × own in OpenGL
        // column-major order, so this entity's transform is applied before its parent's. The
        // recursion composes transforms all the way to the root.
        if (proxy != null) {
            return proxy.getMatrix();
        } else if (this.parentProvider != null) {
            float[] parentMatrix = parentProvider.getMatrix();
            Matrix.multiplyMM(matrix, 0, parentMatrix, 0, super.getMatrix(), 0);
            return matrix;
        } else {
            return super.getMatrix();
        }
    }
}
