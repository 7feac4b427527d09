package com.bravebex.common.controls;

import android.opengl.GLES20;

import com.bravebex.common.components.Ray;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

/**
 * A control that represents a flat 2D circle
 */
public class CircleControl extends MeshControl
{
    private int segments = 50;
    private float[] tintColor = new float[] {0.0f, 0.3398f, 0.9023f, 1f};

    private Mesh mesh = new Mesh();

    /**
     * Overriding Control.init()
     */
    @Override
    public void init() {
        super.init();
        setMesh(mesh);
        // Fan mode draws the circle as triangles sharing the first vertex.
        mesh.setDrawMode(GLES20.GL_TRIANGLE_FAN);
    }

    @Override
    public void updateSize()
    {
        super.updateSize();
        // The tint is baked into the mesh here, so a colour change needs a rebuild.
        MeshBuilder.createCircle(mesh, getWidth(), getHeight(), segments, false, false, true,
                tintColor[0], tintColor[1], tintColor[2], tintColor[3]);
    }

    /**
     * A method of evaluating whether user is looking at a control
     * Overriding Control.isLookingAtObject()
     * @param modelView - matrix
     * @param ray - camera ray
     * @return Is looking at control or not
     */
    @Override
    public boolean isLookingAtObject(float[] modelView, Ray ray)
    {
        if (!isFocusable() || !isVisible() || modelView == null) {
            return false;
        }

        boolean result = false;
        Vector3d cursorPosition = getCursorPosition(modelView, ray);
        // Counts as a hit only when z is not negative and the point lies inside the circle.
        if (cursorPosition.z >= 0 && isInCircle(cursorPosition.x, cursorPosition.y)) {
            result = true;
        }

        return result;
    }

    public int getSegments()
    {
        return segments;
    }

    public void setSegments(int segments)
    {
        if(this.segments != segments) {
            this.segments = segments;
            // Rebuilds the mesh immediately instead of invalidating.
            updateSize();
        }
    }

    /**
     * Tests for a circle of radius 0.5 centred at (0.5, 0.5), comparing squared distance with
     * 0.25. For example, (0.5, 0) is on the edge and counts as inside.
     */
    private static boolean isInCircle(double x, double y)
    {
        double dx = .5 - x;
        double dy = .5 - y;

        return (dx * dx + dy * dy) <= .25;
    }

    /**
     * Set the color of the control in RGB format
     * @param r Red component [0..1]
     * @param g Green component [0..1]
     * @param b Blue component [0..1]
     */
    public void setColor(float r, float g, float b) {
        setColor(r, g, b, 1f);
    }

    /**
     * Set the color of the control in RGB format
     * @param r Red component [0..1]
     * @param g Green component [0..1]
     * @param b Blue component [0..1]
     * @param a Alpha component [0..1]
     */
    public void setColor(float r, float g, float b, float a) {
        // Invalidates only when some component changed, so repeated calls with the same colour
        // skip the rebuild.
        boolean invalidate = false;
        if(tintColor[0] != r) {
            tintColor[0] = r;
            invalidate = true;
        }
        if(tintColor[1] != g) {
            tintColor[1] = g;
            invalidate = true;
        }
        if(tintColor[2] != b) {
            tintColor[2] = b;
            invalidate = true;
        }
        if(tintColor[3] != a) {
            tintColor[3] = a;
            invalidate = true;
        }
        if(invalidate) {
            invalidateSize();
        }
    }

    /**
     * Set the color of the control in android's color format
     * @param color Color @see android.graphics.Color
     */
    public void setColor(int color)
    {
        setColor(
                Utilities.getColorComponent(color, 2),
                Utilities.getColorComponent(color, 1),
                Utilities.getColorComponent(color, 0),
                Utilities.getColorComponent(color, 3));
    }
}
