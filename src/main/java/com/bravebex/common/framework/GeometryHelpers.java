/*
 * Static geometry for placing items around a center and for hitting a ray against a rectangle in
 * 3D. intersectRayWithSquare works in the static scratch vectors, so concurrent calls would
 * overwrite each other's intermediate values.
 */
package com.bravebex.common.framework;

import android.graphics.PointF;

import com.bravebex.common.components.Ray;
import com.google.vr.sdk.base.sensors.internal.Vector3d;

public final class GeometryHelpers {
    static Vector3d dS21 = new Vector3d();
    static Vector3d dS31 = new Vector3d();
    static Vector3d n = new Vector3d();
    static Vector3d tmp = new Vector3d();
    static Vector3d dMS1 = new Vector3d();
    static Vector3d M = new Vector3d();
    static Vector3d vectorRay = new Vector3d();

    private GeometryHelpers() {

    }

    /**
     * Indices alternate around the center, even ones to one side and odd ones to the other,
     * stepping out one pitch every two indices; even counts shift by half a pitch. Example: width
     * 1 and span 0.2 place cols 0 to 3 at 0, -1.2, 1.2, -2.4, or at 0.6, -0.6, 1.8, -1.8 for an
     * even count.
     */
    public static PointF calculatePointForItemBalanced(int col, int row, int itemsInRow, int rowsCount, float itemHeight, float itemWidth, float verticalSpan, float horizontalSpan) {
        float x0;
        if (itemsInRow % 2 == 0) {
            x0 = (itemWidth + horizontalSpan) / 2;
        } else {
            x0 = 0;
        }
        float y0;
        if (rowsCount % 2 == 0) {
            y0 = (itemHeight + verticalSpan) / 2;
        } else {
            y0 = 0;
        }
        float mpx = col % 2 == 0 ? 1 : -1;
        float mpy = row % 2 == 0 ? 1 : -1;

        float x = x0 + ((itemWidth + horizontalSpan) * mpx * (col / 2 + col % 2));
        float y = y0 + ((itemHeight + verticalSpan) * mpy * (row / 2 + row % 2));

        return new PointF(x, y);
    }

    // Sets cursor to the (u, v) intersection of the ray with the square, or to (0, 0, -1) if there is none
    public static void intersectRayWithSquare(Vector3d cursor, Ray ray, Vector3d S1, Vector3d S2, Vector3d S3) {
        cursor.set(0, 0, -1);
        Vector3d.sub(S2, S1, dS21);
        Vector3d.sub(S3, S1, dS31);
        Vector3d.cross(dS21, dS31, n);

        Vector3d direct = ray.getDirect();

        // The direction runs from the ray's start to its direct point, and the plane hit is
        // measured from the direct point.
        Vector3d.sub(ray.getDirect(), ray.getStart(), vectorRay);
        vectorRay.normalize();
        double ndotdR = Vector3d.dot(n, vectorRay);
        // A ray parallel to the square's plane doesn't intersect it
        if (!(Math.abs(ndotdR) < 1.0e-25f)) {
            Vector3d.sub(direct, S1, tmp);
            double t = -Vector3d.dot(n, tmp) / ndotdR;
            vectorRay.scale(t);
            M.set(direct.x + vectorRay.x, direct.y + vectorRay.y, direct.z + vectorRay.z);
            Vector3d.sub(M, S1, dMS1);

            // u and v project the hit onto the two edges and are divided by their squared lengths,
            // so they are exact only for perpendicular edges. Example: S1 at the origin, S2
            // (1,0,0), S3 (0,1,0) and a hit at (0.5,0.25,0) give (0.5, 0.25, 0).
            double u = Vector3d.dot(dMS1, dS21);
            double v = Vector3d.dot(dMS1, dS31);
            double max_u = Vector3d.dot(dS21, dS21);
            double max_v = Vector3d.dot(dS31, dS31);

            // t < 0 puts the hit on the start side of the direct point; zero-length edges give no
            // hit.
            if (t < 0 && max_u > 0 && max_v > 0) {
                if (u >= 0 && u <= max_u && v >= 0 && v <= max_v) {
                    cursor.set(u / max_u, v / max_v, 0);
                }
            }
        }
    }
}
