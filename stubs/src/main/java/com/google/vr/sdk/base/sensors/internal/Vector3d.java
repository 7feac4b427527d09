// Stand-in for the Google VR SDK (a renderer and a device): Vector3d, a small mutable 3-vector of
// doubles used for the app's ray and hit-test geometry.
package com.google.vr.sdk.base.sensors.internal;

public class Vector3d {
    public double x;
    public double y;
    public double z;

    public Vector3d() {
    }

    public Vector3d(double x, double y, double z) {
        set(x, y, z);
    }

    public void set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(Vector3d other) {
        set(other.x, other.y, other.z);
    }

    public void setZero() {
        set(0, 0, 0);
    }

    public boolean sameValues(Vector3d other) {
        return x == other.x && y == other.y && z == other.z;
    }

    /**
     * Scales to length 1; a zero vector stays zero.
     */
    public void normalize() {
        final double length = Math.sqrt(x * x + y * y + z * z);
        if (length != 0) {
            scale(1 / length);
        }
    }

    public void scale(double s) {
        x *= s;
        y *= s;
        z *= s;
    }

    /**
     * result = a - b. result may be a or b.
     */
    public static void sub(Vector3d a, Vector3d b, Vector3d result) {
        result.set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /**
     * result = a x b. result may be a or b.
     */
    public static void cross(Vector3d a, Vector3d b, Vector3d result) {
        result.set(a.y * b.z - a.z * b.y,
                a.z * b.x - a.x * b.z,
                a.x * b.y - a.y * b.x);
    }

    public static double dot(Vector3d a, Vector3d b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }
}
