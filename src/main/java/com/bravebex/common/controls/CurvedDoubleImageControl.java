/*
 * Draws two textures on one curved strip and blends them through DoubleTextureShader using the
 * u_Progress uniform. It also maps a gaze ray to a normalized position along the curve. init
 * pushes the angle, pivot angle and side count into the MeshBuilder, and updateSize rebuilds the
 * strip from the control's width, height and depth. The geometry setters forward to the builder
 * and flag the size as changed, and getCursorPosition reports a miss until that flag clears.
 * Textures built by setImageBitmap are owned and deleted on replacement or dismiss. Textures
 * passed to setSharedTexture are only bound.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.bravebex.common.components.Ray;
import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.GeometryHelpers;
import com.bravebex.common.framework.engine.DoubleTextureShader;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

public class CurvedDoubleImageControl
    extends MeshControl {

    private Mesh mesh = new Mesh();

    private MeshBuilder meshBuilder = new MeshBuilder(mesh);

    /**
     * Total sweep of the arc in radians. getCoord spreads positions 0..1 across this sweep.
     */
    private double angle = Math.PI;
    /**
     * Fraction of the sweep that sits straight ahead: at pivot == pivotAngle, getCoord's angle is
     * PI/2, so the point is (0, 0, depth).
     */
    private double pivotAngle = 0.5f;
    /**
     * Number of vertex columns in the strip. The hit test checks sides - 1 segments between
     * neighbouring columns.
     */
    private int sides = 20;

    /**
     * Last progress sent to the shader. setProgress compares against it to skip unchanged values.
     */
    private float progress = 0f;

    //Parameters for tap detection
    private float[] s1Vec = {0f, 0f, 0f, 1f};
    /**
     * Scratch vectors whose w stays 1, so multiplyMV applies the model-view translation. Only x, y
     * and z are overwritten for each segment.
     */
    private float[] s2Vec = {0f, 0f, 0f, 1f};
    private float[] s3Vec = {0f, 0f, 0f, 1f};

    /**
     * Set only by setImageBitmap, so dismiss deletes only textures this control created.
     */
    private SharedTexture sharedTexture1 = null;
    private SharedTexture sharedTexture2 = null;

    @Override
    public void init() {
        super.init();
        meshBuilder
            .set(true, false)
            .setPivotAngle(pivotAngle)
            .setPivotZ(0.5f)
            .setSides(sides)
            .setAngle(angle);

        mesh.setShader(DoubleTextureShader.class);

        // Needed because setProgress ignores a value equal to the field. Without this, a progress
        // of 0 would never reach the shader.
        setProgressParam(progress);

        setMesh(mesh);
    }

    @Override
    public void dismiss() {
        // Only textures owned through setImageBitmap are deleted. Both mesh slots are then
        // unbound, whoever created the texture.
        if(sharedTexture1 != null) {
            sharedTexture1.deleteTexture();
            sharedTexture1 = null;
        }

        if(sharedTexture2 != null) {
            sharedTexture2.deleteTexture();
            sharedTexture2 = null;
        }

        mesh.setSharedTexture(0, null);
        mesh.setSharedTexture(1, null);
        super.dismiss();
    }

    @Override
    public void updateSize() {
        super.updateSize();
        meshBuilder
            .setSize(getWidth(), getHeight(), getDepth())
            .buildRectangle();
    }

    public void setAngle(double angle) {
        // Repeating the current value does not mark the geometry as stale.
        if(this.angle != angle) {
            this.angle = angle;
            meshBuilder.setAngle(angle);

            // While the size is flagged as changed, getCursorPosition returns a miss instead of
            // testing old vertices.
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
        // z == -1 is the miss value that callers test for, and x and y stay 0 on a miss.
        cursor.set(0, 0, -1);

        float[] srcVertices = mesh.getVertices();
        if(srcVertices == null || isSizeChanged()) {
            return cursor;
        }

        // Vertices are transformed by the control's matrix and then by headView, before being
        // tested against the ray.
        Matrix.multiplyMM(modelView, 0, headView, 0, getMatrix(), 0);

        // Vertices are read as 6 floats per column, two xyz points each. S1 and S2 are the first
        // point of columns i and i+1, and S3 is the second point of column i, so the array needs
        // at least (sides - 1) * 6 + 3 floats.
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
            // a hit at 0.5 inside segment i = 4 gives 4/19 + 0.5/19 = 4.5/19 ≈ 0.237.
            if(cursor.z != -1){
                // map the hit inside segment i to a position along the whole curve
                cursor.x = ((double)i/(sides-1) + cursor.x/(sides-1));
                // The first segment hit, in index order, wins, and the rest are not tested.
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
            // The builder and the hit-test loop bound both read the side count, so both change
            // together.
            this.sides = sides;
            meshBuilder
                .setSides(sides);

            setSizeChanged(true);
        }
    }

    /**
     * These textures are not stored in the owned fields, so dismiss unbinds them but does not
     * delete them.
     */
    public void setSharedTexture(SharedTexture sharedTexture1, SharedTexture sharedTexture2) {
        mesh.setSharedTexture(0, sharedTexture1);
        mesh.setSharedTexture(1, sharedTexture2);
    }

    /**
     * Previously owned textures are deleted before new ones are made. The needRecycle flags go
     * straight to SharedTexture.setBitmap.
     */
    public void setImageBitmap(Bitmap bitmap1, boolean needRecycle1, Bitmap bitmap2, boolean needRecycle2) {
        if(sharedTexture1 != null) {
            sharedTexture1.deleteTexture();
            sharedTexture1 = null;
        }
        if(sharedTexture2 != null) {
            sharedTexture2.deleteTexture();
            sharedTexture2 = null;
        }
        sharedTexture1 = new SharedTexture();
        sharedTexture1.setBitmap(bitmap1, needRecycle1);
        mesh.setSharedTexture(0, sharedTexture1);

        sharedTexture2 = new SharedTexture();
        sharedTexture2.setBitmap(bitmap2, needRecycle2);
        mesh.setSharedTexture(1, sharedTexture2);
    }

    public void setImageBitmap(Bitmap bitmap1, Bitmap bitmap2) {
        setImageBitmap(bitmap1, true, bitmap2, true);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        if(this.progress != progress) {
            this.progress = progress;
            setProgressParam(progress);
        }
    }

    private void setProgressParam(float progress) {
        mesh.setParam("u_Progress", GlEngine.PARAM_UNIFORM_1F, progress);
    }

    /**
     * Angle is PI/2 + this.angle * (pivotAngle - pivot), and depth is the radius. With angle PI
     * and pivotAngle 0.5: pivot 0 gives angle PI, so about (-depth, 0, 0); pivot 1 gives (depth,
     * 0, 0).
     */
    public Vector3d getCoord(double pivot, double depth)
    {
        double angle = Math.PI / 2 + this.angle * pivotAngle - this.angle * pivot;
        return new Vector3d( Math.cos(angle) * depth, 0, Math.sin(angle) * depth);
    }

    /**
     * Same angle as getCoord without the PI/2 offset, so it is 0 at the pivot. With angle PI,
     * pivotAngle 0.5 and pivot 1, it returns -PI/2.
     */
    public double getAngle(double pivot)
    {
        return this.angle * pivotAngle - this.angle * pivot;
    }
}
