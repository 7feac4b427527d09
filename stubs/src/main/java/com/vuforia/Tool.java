// Stand-in for the Vuforia Engine (a device SDK: camera plus target tracker): Tool, the matrix helpers.
package com.vuforia;

public class Tool {
    private Tool() {
    }

    /**
     * Turns a 3x4 row-major pose [R | t] into the 4x4 column-major OpenGL matrix with the same
     * rotation and translation and a bottom row of (0, 0, 0, 1). The translation lands in 12..14.
     */
    public static Matrix44F convertPose2GLMatrix(Matrix34F pose) {
        final float[] rows = pose.getData();
        final float[] gl = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 4; column++) {
                gl[column * 4 + row] = rows[row * 4 + column];
            }
        }
        gl[15] = 1f;
        return new Matrix44F(gl);
    }
}
