package com.bravebex.common.controls;

import android.support.annotation.NonNull;

import com.bravebex.common.components.Ray;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.engine.BaseShader;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

/**
 * A control that represents a flat 2D ring
 */
public abstract class AbstractRingControl extends Control
{
    protected Mesh mesh = new Mesh();

    private MeshBuilder meshBuilder = new MeshBuilder(mesh);
    private int segments = 100;
    private float circleWidth = 0.8f;
    protected float[] tintColor = new float[] {0.97f, 0.55f, 0.13f, 1f};
    protected float[] backgroundColor = new float[] {0.5f, 0.5f, 0.5f, 0.4f};
    protected float progress = 1f;
    protected int count = 0;
    protected int indicesCount = 0;

    /**
     * Overriding Control.init()
     */
    @Override
    public void init() {
        super.init();
        // The shader class is set in init so the mesh has it before any draw.
        mesh.setShader(RingShader.class);
        meshBuilder.set(false, true);
    }

    @Override
    public void dismiss() {
        if(mesh != null) {
            mesh.destroy();
        }
        super.dismiss();
    }

    @Override
    public void updateSize()
    {
        super.updateSize();
        meshBuilder
                .setSize(getWidth(), getHeight())
                .setSegments(segments)
                .buildRing(circleWidth);
        // indicesCount must be refreshed from the rebuilt mesh before count is derived from it.
        indicesCount = mesh.getIndices().length;
        count = getCountByProgress(progress);
    }

    /**
     * Hit test for a circle of radius 0.5 centred at (0.5, 0.5) in the cursor's coordinates. It
     * compares squared distance with 0.25 to avoid a square root. For example, (1, 0.5) gives 0.25
     * and counts as inside. The whole disc counts, including the ring's inner hole.
     */
    private static boolean isInCircle(double x, double y)
    {
        double dx = .5 - x;
        double dy = .5 - y;

        return (dx * dx + dy * dy) <= .25;
    }

    /**
     * Set the ratio of the ring width to the its radius
     * @param value The ratio of the ring width to the its radius
     */
    public void setRingWidth(float value)
    {
        // Always invalidates, even when the value is unchanged.
        circleWidth = value;
        invalidateSize();
    }

    /**
     * Get number of segments forming the ring
     * @return Number of segments forming the ring
     */
    public int getSegments()
    {
        return segments;
    }

    /**
     * Set number of segments forming the ring
     * @param segments Number of segments forming the ring
     */
    public void setSegments(int segments)
    {
        // An unchanged segment count skips the mesh rebuild.
        if(this.segments == segments) {
            return;
        }
        this.segments = segments;
        invalidateSize();
    }

    /**
     * Set the color of a ring
     * @param r Red component [0..1]
     * @param g Green component [0..1]
     * @param b Blue component [0..1]
     */
    public void setColor(float r, float g, float b) {
        setColor(r, g, b, 1f);
    }
    
    /**
     * Set the color of a ring
     * @param r Red component [0..1]
     * @param g Green component [0..1]
     * @param b Blue component [0..1]
     * @param a Alpha component [0..1]
     */
    public void setColor(float r, float g, float b, float a) {
        // Writes the tint in place without invalidating, so the mesh is not rebuilt.
        tintColor[0] = r;
        tintColor[1] = g;
        tintColor[2] = b;
        tintColor[3] = a;
    }

    /**
     * Set the color of a ring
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

    /**
     * Set the background color of a ring
     * @param r Red component [0..1]
     * @param g Green component [0..1]
     * @param b Blue component [0..1]
     */
    public void setBackgroundColor(float r, float g, float b) {
        setBackgroundColor(r, g, b, 1f);
    }

    /**
     * Set the background color of a ring
     * @param r Red component [0..1]
     * @param g Green component [0..1]
     * @param b Blue component [0..1]
     * @param a Alpha component [0..1]
     */
    public void setBackgroundColor(float r, float g, float b, float a) {
        backgroundColor[0] = r;
        backgroundColor[1] = g;
        backgroundColor[2] = b;
        backgroundColor[3] = a;
    }

    /**
     * Set the background color of a ring
     * @param color Color @see android.graphics.Color
     */
    public void setBackgroundColor(int color)
    {
        setBackgroundColor(
                Utilities.getColorComponent(color, 2),
                Utilities.getColorComponent(color, 1),
                Utilities.getColorComponent(color, 0),
                Utilities.getColorComponent(color, 3));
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

    /**
     * Needed number of indices to represent progress
     * @return count of indices
     */
    protected int getCountByProgress(float progress) {

        // Scales the index count by progress, truncates, then drops to an even number. For
        // example, 202 indices at progress 0.5 gives 101, which becomes 100.
        int n = (int) (indicesCount * progress);
        n -= n % 2 == 0? 0:1;
        return n;
    }

    protected void drawSegment(GlEngine renderer, float[] color, int offset, int count) {

        // The offset and count select a range of indices, so only part of the ring is drawn.
        mesh.setIndicesOffset(offset);
        mesh.setIndicesCount(count);

        setTintParam(color);
        renderer.drawMesh(modelViewProjection, mesh);
    }

    protected void setTintParam(@NonNull float[] color) {
        mesh.setParam(RingShader.PARAM_TINT, GlEngine.PARAM_UNIFORM_4FV, 1, color, 0);
    }

    /**
     * A flat-colour shader: position comes only from u_MVP, and colour comes only from the
     * uniforms.
     */
    public static class RingShader extends BaseShader
    {
        public static final String PARAM_TINT = "u_Tint";

        public RingShader() {
            // Registers the tint uniform so setParam can address it by PARAM_TINT.
            registerParam(PARAM_TINT, GlEngine.PARAM_TYPE_UNIFORM);
        }

        @Override
        protected String getVertexShader()
        {
            return
                "uniform mat4 u_MVP;\n" +
                "attribute vec4 a_Position;\n" +

                "void main() {\n" +
                "    gl_Position = u_MVP * a_Position;\n" +
                "}";
        }

        @Override
        protected String getFragmentShader()
        {
            // The output alpha is u_Alpha multiplied by the tint's alpha, and RGB is the tint
            // unchanged.
            return
                "precision mediump float;\n" +
                "uniform float u_Alpha;\n" +
                "uniform vec4 u_Tint;\n" +
                "void main() {\n" +
                "   gl_FragColor = vec4(u_Tint.rgb, u_Alpha*u_Tint.a);\n" +
                "}";
        }
    }
}
