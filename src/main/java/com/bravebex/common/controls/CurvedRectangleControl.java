/*
 * A curved strip filled with a single tint colour, with the same arc settings and gaze hit test as
 * the curved image control. init hands the current angle, pivot angle, side count and colour to
 * the MeshBuilder, and updateSize rebuilds the strip from width, height and depth.
 * getCursorPosition transforms each segment's corners by headView and the control matrix, and
 * returns the first hit as a 0..1 position along the curve, or z == -1 on a miss.
 */
package com.bravebex.common.controls;

import android.opengl.Matrix;

import com.bravebex.common.components.Ray;
import com.bravebex.common.framework.GeometryHelpers;
import com.bravebex.common.framework.Utilities;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

public class CurvedRectangleControl
    extends MeshControl {

    private Mesh mesh = new Mesh();
    private MeshBuilder meshBuilder = new MeshBuilder(mesh);

    private double angle = Math.PI;
    private double pivotAngle = 0.5f;
    private int sides = 20;

    /**
     * RGBA tint that the builder reads. setColor changes it only component by component.
     */
    private float[] tintColor = {0f, 0.3398f, 0.9023f, 1f};

    //Parameters for tap detection
    private float[] s1Vec = {0f, 0f, 0f, 1f};
    private float[] s2Vec = {0f, 0f, 0f, 1f};
    private float[] s3Vec = {0f, 0f, 0f, 1f};

    @Override
    public void init() {
        super.init();
        meshBuilder
            .set(false, false)
            .setPivotAngle(pivotAngle)
            .setPivotZ(0.5f)
            .setSides(sides)
            .setAngle(angle)
            .setColor(tintColor);

        setMesh(mesh);
    }

    @Override
    public void updateSize() {
        super.updateSize();
        meshBuilder
            .setSize(getWidth(), getHeight(), getDepth())
            .buildRectangle();
    }

    public void setColor(float r, float g, float b) {
        setColor(r, g, b, 1f);
    }

    public void setColor(float r, float g, float b, float a) {
        // The rebuild is requested only when at least one component differs, so repeated identical
        // colours cost nothing.
        boolean changed = false;

        if (tintColor[0] != r) {
            tintColor[0] = r;
            changed = true;
        }

        if (tintColor[1] != g) {
            tintColor[1] = g;
            changed = true;
        }

        if (tintColor[2] != b) {
            tintColor[2] = b;
            changed = true;
        }

        if (tintColor[3] != a) {
            tintColor[3] = a;
            changed = true;
        }

        if (changed) {
            meshBuilder.setColor(tintColor);
            // A colour change goes through invalidateSize, while the geometry setters use
            // setSizeChanged(true).
            invalidateSize();
        }
    }

    public void setColor(final int color) {
        // Component index 2 is passed as red, 1 as green, 0 as blue and 3 as alpha.
        setColor(
            Utilities.getColorComponent(color,2),
            Utilities.getColorComponent(color,1),
            Utilities.getColorComponent(color,0),
            Utilities.getColorComponent(color,3));
    }

    public void setAngle(double angle) {
        if(this.angle != angle) {
            this.angle = angle;
            meshBuilder.setAngle(angle);

            // Until the size flag clears, hit tests return a miss rather than use stale vertices.
            setSizeChanged(true);
        }
    }

    public double getPivotAngle() {
        return pivotAngle;
    }

    public void setPivotAngle(double pivotAngle) {
        if(this.pivotAngle != pivotAngle) {
            this.pivotAngle = pivotAngle;
            meshBuilder.setPivotAngle(pivotAngle);

            setSizeChanged(true);
        }
    }

    @Override
    public Vector3d getCursorPosition(final float[] headView, final Ray ray) {
        // z == -1 marks a miss, and CurvedProgressControl.getPosition relies on it.
        cursor.set(0, 0, -1);

        float[] srcVertices = mesh.getVertices();
        if(srcVertices == null || isSizeChanged()) {
            return cursor;
        }

        Matrix.multiplyMM(modelView, 0, headView, 0, getMatrix(), 0);

        // Each pass reads columns i and i+1 at 6 floats per column. sides - 1 segments are tested,
        // and the loop stops at the first hit.
        for(int i = 0; i < sides - 1; i++) {
            s1Vec[0] = srcVertices[i*6];
            s1Vec[1] = srcVertices[i*6+1];
            s1Vec[2] = srcVertices[i*6+2];

            s2Vec[0] = srcVertices[(i+1)*6];
            s2Vec[1] = srcVertices[(i+1)*6+1];
            s2Vec[2] = srcVertices[(i+1)*6+2];

            s3Vec[0] = srcVertices[i*6+3];
            s3Vec[1] = srcVertices[i*6+4];
            s3Vec[2] = srcVertices[i*6+5];

            Matrix.multiplyMV(objS1Vec, 0, modelView, 0, s1Vec, 0);
            Matrix.multiplyMV(objS2Vec, 0, modelView, 0, s2Vec, 0);
            Matrix.multiplyMV(objS3Vec, 0, modelView, 0, s3Vec, 0);

            S1.set(objS1Vec[0], objS1Vec[1], objS1Vec[2]);
            S2.set(objS2Vec[0], objS2Vec[1], objS2Vec[2]);
            S3.set(objS3Vec[0], objS3Vec[1], objS3Vec[2]);

            GeometryHelpers.intersectRayWithSquare(cursor, ray, S1, S2, S3);
            // Worked example, treating the helper's x as a fraction of the segment: with sides 20,
            // x 0.25 in segment 10 becomes (10 + 0.25) / 19 ≈ 0.539.
            if(cursor.z != -1){
                // map the hit inside segment i to a position along the whole curve
                cursor.x = ((double)i/(sides-1) + cursor.x/(sides-1));
                break;
            }
        }

        return cursor;
    }

    public int getSides() {
        return sides;
    }

    public void setSides(int sides) {
        if(this.sides != sides) {
            this.sides = sides;
            meshBuilder
                .setSides(sides);

            setSizeChanged(true);
        }
    }
}
