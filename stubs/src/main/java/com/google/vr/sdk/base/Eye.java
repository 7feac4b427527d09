// Stand-in for the Google VR SDK (a renderer and a device): Eye, one eye of a frame. The eye view
// is the identity (the head pose is the identity too) and the perspective is a real projection
// for the eye's half of the view.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {
    static final int MONOCULAR = 0;
    static final int LEFT = 1;
    static final int RIGHT = 2;

    /** Vertical field of view in degrees, about what a Cardboard viewer gives. */
    private static final float FIELD_OF_VIEW_Y = 80f;

    private final int type;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];
    private float aspectRatio = 1f;

    Eye(int type) {
        this.type = type;
        Matrix.setIdentityM(eyeView, 0);
    }

    /**
     * 0 monocular, 1 left, 2 right.
     */
    public int getType() {
        return type;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        Matrix.perspectiveM(perspective, 0, FIELD_OF_VIEW_Y, aspectRatio, zNear, zFar);
        return perspective;
    }

    void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
