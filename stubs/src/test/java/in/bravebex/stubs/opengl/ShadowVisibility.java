package in.bravebex.stubs.opengl;

import android.opengl.Matrix;
import android.opengl.Visibility;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the host's native mesh visibility test behind {@link Visibility#visibilityTest}
 * (registered in robolectric.properties; without it the native answers 0, so every control that
 * checks its visibility is culled). As the native does, it transforms the indexed triangles by the
 * matrix into clip space and clips each against the view frustum (-w..w on x, y and z): 2 when a
 * triangle lies wholly inside, 1 when part of it does, 0 when no triangle shows.
 */
@Implements(Visibility.class)
public class ShadowVisibility {
    @Implementation
    protected static int visibilityTest(float[] ws, int wsOffset, float[] positions, int positionsOffset,
                                        char[] indices, int indicesOffset, int indexCount) {
        for (int i = 0; i + 2 < indexCount; i += 3) {
            float[][] triangle = new float[3][];
            for (int v = 0; v < 3; v++) {
                triangle[v] = toClipSpace(ws, wsOffset, positions, positionsOffset + 3 * indices[indicesOffset + i + v]);
            }
            int result = clip(triangle);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static float[] toClipSpace(float[] m, int o, float[] p, int at) {
        float[] out = new float[4];
        Matrix.multiplyMV(out, 0, m, o, new float[]{p[at], p[at + 1], p[at + 2], 1f}, 0);
        return out;
    }

    /** Distance of a clip-space point inside plane k (0..5: w+x, w-x, w+y, w-y, w+z, w-z); negative outside. */
    private static float inside(float[] p, int k) {
        return p[3] + (k % 2 == 0 ? p[k / 2] : -p[k / 2]);
    }

    /** Sutherland-Hodgman clipping of the polygon by the six planes: 2 wholly inside, 1 partly, 0 outside. */
    private static int clip(float[][] polygon) {
        boolean whollyInside = true;
        for (int k = 0; k < 6 && polygon.length > 0; k++) {
            java.util.List<float[]> kept = new java.util.ArrayList<>();
            for (int i = 0; i < polygon.length; i++) {
                float[] a = polygon[i];
                float[] b = polygon[(i + 1) % polygon.length];
                float da = inside(a, k);
                float db = inside(b, k);
                if (da >= 0) {
                    kept.add(a);
                } else {
                    whollyInside = false;
                }
                if ((da >= 0) != (db >= 0)) {
                    float t = da / (da - db);
                    float[] cut = new float[4];
                    for (int c = 0; c < 4; c++) {
                        cut[c] = a[c] + t * (b[c] - a[c]);
                    }
                    kept.add(cut);
                }
            }
            polygon = kept.toArray(new float[0][]);
        }
        return polygon.length == 0 ? 0 : whollyInside ? 2 : 1;
    }
}
