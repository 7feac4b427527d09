// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): Matrix44F, a 4x4 float
// matrix; as Tool makes it, in OpenGL's column-major order.
package com.vuforia;

public class Matrix44F {
    private final float[] data = new float[16];

    Matrix44F(float[] data) {
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }

    public float[] getData() {
        return data.clone();
    }
}
