package com.bravebex.common.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.bravebex.common.utils.HLog;

/**
 * Static OpenGL ES 2 helpers and the angle arithmetic the scenes use to follow the head. The GL
 * methods need a current GL context on the calling thread.
 */
public class GLUtils {
    private static final String TAG = GLUtils.class.getSimpleName();
    private static final float PI = (float) Math.PI;
    private static final float PI2 = (float) (Math.PI * 2.);
    /**
     * glGetError keeps one flag per error kind, so a handful of reads drains it; the bound guards
     * against a driver that keeps reporting.
     */
    private static final int MAX_ERRORS_PER_CHECK = 16;

    private GLUtils() {
    }

    /**
     * Signed shortest turn from one angle to another, in radians, wrapped into (-PI, PI]. Example:
     * from 6.2 to 0.1 gives about 0.183, from 0.1 to 6.2 about -0.183.
     */
    public static float calcDelta(float from, float to) {
        float delta = (to - from) % PI2;
        if (delta <= -PI)
            delta += PI2;
        else if (delta > PI)
            delta -= PI2;
        return delta;
    }

    /**
     * Lazy follow: the step to add to axis so that target stays inside the dead zone of width
     * range centred on the axis, that is within range / 2 on either side. Inside the zone the step
     * is 0; outside it the step is the excess, signed like calcDelta(axis, target). A range of 0
     * would snap the axis to the target; a range of PI2 or more never moves it.
     */
    public static float calcDelta(float axis, float target, float range) {
        if (range >= PI2)
            return 0;
        final float half = Math.max(range, 0) * 0.5f;
        final float delta = calcDelta(axis, target);
        if (delta > half)
            return delta - half;
        if (delta < -half)
            return delta + half;
        return 0;
    }

    /**
     * Logs each pending GL error with the place it was noticed.
     */
    public static void printGlErrors(String where) {
        int error;
        for (int i = 0; i < MAX_ERRORS_PER_CHECK && (error = GLES20.glGetError()) != GLES20.GL_NO_ERROR; ++i) {
            HLog.e(TAG, where + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Compiles a shader of the given type (GL_VERTEX_SHADER or GL_FRAGMENT_SHADER). On a compile
     * failure the info log is logged, the shader deleted and 0 returned, which glAttachShader then
     * rejects with a GL error.
     */
    public static int loadGLShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            HLog.e(TAG, "glCreateShader failed for type 0x" + Integer.toHexString(type));
            printGlErrors("loadGLShader");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            HLog.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Uploads the bitmap into a new 2D texture (linear filtering, clamped edges) and returns its
     * id. The texture stays bound to GL_TEXTURE_2D; the bitmap is not recycled.
     */
    public static int setTextureImage(Bitmap bitmap) {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        final int textureId = textures[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        printGlErrors("setTextureImage");
        return textureId;
    }

    /**
     * Generates a texture id and binds it to GL_TEXTURE_EXTERNAL_OES, so the caller's following
     * glTexParameteri calls on that target set up this texture (for a SurfaceTexture).
     */
    public static int GenerateGlId() {
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        return textures[0];
    }
}
