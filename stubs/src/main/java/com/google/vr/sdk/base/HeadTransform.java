// Stand-in for the Google VR SDK (a renderer and a device): HeadTransform, the head pose of a
// frame. There is no head tracker, so the pose is always the identity: looking down -z, upright.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

import java.util.Arrays;

public class HeadTransform {
    HeadTransform() {
    }

    /**
     * Writes the 4x4 head view matrix, the identity, at offset.
     */
    public void getHeadView(float[] headView, int offset) {
        if (offset + 16 > headView.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        Matrix.setIdentityM(headView, offset);
    }

    /**
     * Writes pitch, yaw and roll in radians at offset; all 0 for the identity pose.
     */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        if (offset + 3 > eulerAngles.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }
        Arrays.fill(eulerAngles, offset, offset + 3, 0f);
    }
}
