package com.bravebex.common.controls;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.components.SharedTexture;
import com.bravebex.common.framework.engine.GlEngine;
import com.bravebex.common.framework.engine.Mesh;
import com.bravebex.common.framework.engine.MeshBuilder;
import com.bravebex.common.framework.engine.TextureOESShader;
import com.bravebex.common.opengl.GLUtils;
import com.bravebex.common.utils.HLog;

/**
 * Shows a stream (a player's video or the camera preview) through an external OES texture.
 * Video types 0 (2D) and 1 (3D) draw a flat quad of the control's size; 2 (360), 3 (180) and 4
 * (270) draw the inside of a sphere of the control's size (the players size it 99 units). The mode
 * picks the stereo layout: 0 mono, 1 top-bottom, 2 side-by-side, as the players pass it; the
 * VideoConstants modes 3..11 map to the layout their names say. In a stereo layout each eye draws
 * its half of the frame.
 * The SurfaceTexture is made on the GL thread when the control is initialised (or, failing that, at
 * the next frame update), so getSurfaceTexture() returns null until then.
 */
public class PlayerDisplayControl extends MeshControl implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = PlayerDisplayControl.class.getSimpleName();

    private static final int LAYOUT_MONO = 0;
    private static final int LAYOUT_TOP_BOTTOM = 1;
    private static final int LAYOUT_SIDE_BY_SIDE = 2;

    private final Mesh leftMesh = new Mesh();
    private final Mesh rightMesh = new Mesh();
    private final MeshBuilder leftBuilder = new MeshBuilder(leftMesh);
    private final MeshBuilder rightBuilder = new MeshBuilder(rightMesh);

    private SharedTexture sharedTexture = null;
    private volatile SurfaceTexture surfaceTexture = null;
    private volatile boolean frameAvailable = false;

    private int mode = 0;
    private int videoType = 0;

    public PlayerDisplayControl() {
        super();
        leftMesh.setShader(TextureOESShader.class);
        leftMesh.setTextureType(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        rightMesh.setShader(TextureOESShader.class);
        rightMesh.setTextureType(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        leftBuilder.set(true, false);
        rightBuilder.set(true, false);
    }

    @Override
    public void init() {
        super.init();
        setMesh(leftMesh);
        invalidateSize();
        // Controls are added on the GL thread, so the texture can be made here already.
        createSurfaceTexture();
    }

    @Nullable
    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            invalidateSize();
        }
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        if (this.videoType != videoType) {
            this.videoType = videoType;
            invalidateSize();
        }
    }

    private int getLayout() {
        switch (mode) {
            case 1:
            case 3:
            case 4:
            case 9:
            case 11:
                return LAYOUT_TOP_BOTTOM;
            case 2:
            case 7:
            case 8:
            case 10:
                return LAYOUT_SIDE_BY_SIDE;
            default:
                return LAYOUT_MONO;
        }
    }

    private boolean isSpherical() {
        return videoType == 2 || videoType == 3 || videoType == 4;
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);

        // Runs on the GL thread: a texture missing after init is made here, and new frames are latched here.
        if (surfaceTexture == null) {
            createSurfaceTexture();
        } else if (frameAvailable) {
            frameAvailable = false;
            try {
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                HLog.e(TAG, e);
            }
        }
    }

    private void createSurfaceTexture() {
        sharedTexture = new SharedTexture();
        sharedTexture.setTextureId(GLUtils.GenerateGlId());
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        leftMesh.setSharedTexture(sharedTexture);
        rightMesh.setSharedTexture(sharedTexture);

        SurfaceTexture texture = new SurfaceTexture(sharedTexture.getTextureId());
        texture.setOnFrameAvailableListener(this);
        surfaceTexture = texture;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }

    @Override
    public void updateSize() {
        super.updateSize();

        // Each eye's mesh shows its part of the frame; v runs from the bottom (ty1) to the top (ty2).
        switch (getLayout()) {
            case LAYOUT_TOP_BOTTOM:
                leftBuilder.setTexture(0f, 0.5f, 1f, 0f);
                rightBuilder.setTexture(0f, 1f, 1f, 0.5f);
                break;
            case LAYOUT_SIDE_BY_SIDE:
                leftBuilder.setTexture(0f, 1f, 0.5f, 0f);
                rightBuilder.setTexture(0.5f, 1f, 1f, 0f);
                break;
            default:
                leftBuilder.setTexture(0f, 1f, 1f, 0f);
                rightBuilder.setTexture(0f, 1f, 1f, 0f);
                break;
        }

        if (isSpherical()) {
            double angle = videoType == 3 ? Math.PI : videoType == 4 ? 1.5 * Math.PI : 0;
            leftBuilder.setSlices(48).setStacks(24).setAngle(angle)
                    .setSize(getWidth(), getHeight(), getDepth()).buildSphere();
            rightBuilder.setSlices(48).setStacks(24).setAngle(angle)
                    .setSize(getWidth(), getHeight(), getDepth()).buildSphere();
        } else {
            leftBuilder.setSize(getWidth(), getHeight()).buildRectangle();
            rightBuilder.setSize(getWidth(), getHeight()).buildRectangle();
        }
    }

    @Override
    public void onDraw(@NonNull GlEngine glEngine, @NonNull float[] matrix, @NonNull float[] headView,
                       @NonNull float[] perspective, int subScreen) {
        // Eye type 2 is the right eye; the left eye and a mono view draw the left mesh.
        setMesh(getLayout() != LAYOUT_MONO && subScreen == 2 ? rightMesh : leftMesh);
        super.onDraw(glEngine, matrix, headView, perspective, subScreen);
    }

    @Override
    public void dismiss() {
        SurfaceTexture texture = surfaceTexture;
        surfaceTexture = null;
        if (texture != null) {
            texture.setOnFrameAvailableListener(null);
            texture.release();
        }
        if (sharedTexture != null) {
            sharedTexture.deleteTexture();
            sharedTexture = null;
        }
        leftMesh.setSharedTexture(null);
        rightMesh.setSharedTexture(null);
        setMesh(leftMesh);
        rightMesh.destroy();
        super.dismiss();
    }
}
