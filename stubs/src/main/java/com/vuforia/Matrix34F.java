// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): Matrix34F, a 3x4 float
// matrix stored row by row.
package com.vuforia;

public class Matrix34F {
    private final float[] data = new float[12];

    Matrix34F(float[] data) {
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }

    public float[] getData() {
        return data.clone();
    }
}
