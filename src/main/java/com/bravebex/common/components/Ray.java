/*
 * Holds two points from the Google VR SDK's Vector3d: start and direct. Constructors that take
 * only one point leave start at its default value. getVector builds a new normalized vector
 * pointing from start to direct. getStart and getDirect return the internal vectors themselves, so
 * changing them changes the ray.
 */
package com.bravebex.common.components;

import com.google.vr.sdk.base.sensors.internal.Vector3d;

public class Ray {
    private final Vector3d start = new Vector3d();
    private final Vector3d direct = new Vector3d();

    public Ray() {
    }

    public Ray(double x, double y, double z) {
        direct.set(x, y, z);
    }

    public Ray(double x1, double y1, double z1, double x2, double y2, double z2) {
        start.set(x1, y1, z1);
        direct.set(x2, y2, z2);
    }

    public Ray(Vector3d direct) {
        this.direct.set(direct);
    }

    public Ray(Vector3d start, Vector3d direct) {
        this.start.set(start);
        this.direct.set(direct);
    }

    public void set(double x1, double y1, double z1, double x2, double y2, double z2) {
        start.set(x1, y1, z1);
        direct.set(x2, y2, z2);
    }

    public Vector3d getStart() {
        return start;
    }

    public Vector3d getDirect() {
        return direct;
    }

    public Vector3d getVector() {
        Vector3d vector = new Vector3d();
        // Computes direct minus start. For example, start (1,0,0) and direct (1,0,2) give (0,0,2),
        // which normalizes to (0,0,1).
        Vector3d.sub(direct, start, vector);
        vector.normalize();
        return vector;
    }

    public void reset() {
        start.setZero();
        direct.setZero();
    }

    public boolean isZero() {
        // True whenever the two points coincide, not only at the origin; it also holds right after
        // reset.
        return start.sameValues(direct);
    }
}
