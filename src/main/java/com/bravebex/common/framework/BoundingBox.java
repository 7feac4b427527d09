/*
 * Tracks an axis-aligned box and lazily turns it into a face mesh for hit testing; the box is
 * either set directly or grown to enclose packed x, y, z vertex data. Setters and update mark the
 * box changed. getVertices and getIndices then rebuild both arrays only on the next read after a
 * change, so the two arrays always describe the same shape. A box that is flat on two or more axes
 * yields null arrays.
 */
package com.bravebex.common.framework;

import android.support.annotation.NonNull;

public class BoundingBox {
    private float minX = 0;
    private float maxX = 0;
    private float minY = 0;
    private float maxY = 0;
    private float minZ = 0;
    private float maxZ = 0;

    /**
     * Set by every bound change and cleared once the private update has rebuilt vertices and
     * indices. reset clears it while leaving both arrays null.
     */
    private boolean changed = false;
    private float[] vertices = null;
    private char[] indices = null;

    /**
     * Places one corner at the origin and the opposite corner at (w, h, d), discarding earlier
     * bounds.
     */
    public void setDimensions(float w, float h, float d) {
        minX = 0;
        minY = 0;
        minZ = 0;
        maxX = w;
        maxY = h;
        maxZ = d;
        changed = true;
    }

    public void reset() {
        minX = 0;
        maxX = 0;
        minY = 0;
        maxY = 0;
        minZ = 0;
        maxZ = 0;
        changed = false;
        vertices = null;
        indices = null;
    }

    public void update(@NonNull float[] vertices) {
        // The length must be a multiple of three, or the last partial triple reads past the end of
        // the array. Bounds only widen from their current values, so calls accumulate until reset.
        int objVectSize = vertices.length;
        // vertices are packed as x, y, z triples
        for (int i = 0; i < objVectSize; i += 3) {
            minX = Math.min(minX, vertices[i]);
            maxX = Math.max(maxX, vertices[i]);
            minY = Math.min(minY, vertices[i + 1]);
            maxY = Math.max(maxY, vertices[i + 1]);
            minZ = Math.min(minZ, vertices[i + 2]);
            maxZ = Math.max(maxZ, vertices[i + 2]);
        }
        changed = true;
    }

    public float getMinX() {
        return minX;
    }

    public float getMaxX() {
        return maxX;
    }

    public float getMinY() {
        return minY;
    }

    public float getMaxY() {
        return maxY;
    }

    public float getMinZ() {
        return minZ;
    }

    public float getMaxZ() {
        return maxZ;
    }

    public float[] getVertices() {
        // Rebuilds the mesh first if the bounds moved since the last build; the result may be
        // null.
        if (changed)
            update();

        return vertices;
    }

    public final char[] getIndices() {
        if (changed)
            update();
        return indices;
    }

    private void update() {
        // Counts the axes with positive extent. A box of 2 by 3 by 0 gives two, so it becomes one
        // flat quad.
        int vectorsCount = (minX < maxX ? 1 : 0) + (minY < maxY ? 1 : 0) + (minZ < maxZ ? 1 : 0);
        // A point or a segment has no area, so no mesh is produced.
        if (vectorsCount <= 1) {
            vertices = null;
            indices = null;
        } else if (vectorsCount == 2) {
            indices = quadIndices(1);
            // The flat axis decides the plane. When neither Z nor Y is flat, X must be, and the
            // quad lies in the Y-Z plane.
            if (minZ >= maxZ) {
                vertices = new float[]{
                        minX, minY, minZ,
                        maxX, minY, minZ,
                        minX, maxY, minZ,
                        maxX, maxY, minZ
                };
            } else if (minY >= maxY) {
                vertices = new float[]{
                        minX, minY, minZ,
                        maxX, minY, minZ,
                        minX, minY, maxZ,
                        maxX, minY, maxZ
                };
            } else {
                vertices = new float[]{
                        minX, minY, minZ,
                        minX, maxY, minZ,
                        minX, minY, maxZ,
                        minX, maxY, maxZ
                };
            }
        } else {
            // Twenty-four vertices, four per face in strip order, so faces share no vertex
            // entries.
            vertices = new float[]{
                    minX, minY, maxZ,
                    maxX, minY, maxZ,
                    minX, maxY, maxZ,
                    maxX, maxY, maxZ,
                    maxX, minY, maxZ,
                    maxX, minY, minZ,
                    maxX, maxY, maxZ,
                    maxX, maxY, minZ,
                    maxX, minY, minZ,
                    minX, minY, minZ,
                    maxX, maxY, minZ,
                    minX, maxY, minZ,
                    minX, minY, minZ,
                    minX, minY, maxZ,
                    minX, maxY, minZ,
                    minX, maxY, maxZ,
                    minX, minY, maxZ,
                    maxX, minY, maxZ,
                    minX, minY, minZ,
                    maxX, minY, minZ,
                    minX, maxY, maxZ,
                    maxX, maxY, maxZ,
                    minX, maxY, minZ,
                    maxX, maxY, minZ
            };

            indices = quadIndices(6);
        }

        changed = false;
    }

    /**
     * The vertices come four to a face in strip order (a, b, c, d); Visibility.visibilityTest takes
     * triangles, so each face is the two triangles a-b-c and c-b-d.
     */
    private static char[] quadIndices(int faces) {
        final int[] face = {0, 1, 2, 2, 1, 3};
        final char[] result = new char[faces * face.length];
        for (int i = 0; i < result.length; i++) {
            // Face k gets the pattern offset by 4k. For six faces, entries 6 to 11 are 4, 5, 6, 6,
            // 5, 7, and the result holds 36 indices.
            result[i] = (char) (4 * (i / face.length) + face[i % face.length]);
        }
        return result;
    }
}
