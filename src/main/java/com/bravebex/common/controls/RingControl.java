/*
 * Draws a ring mesh in two colours split by progress, with the first part of its index list in the
 * tint colour and the rest in the background colour. setProgress turns a progress value into that
 * split point, and onDraw uses it each frame after the visibility checks.
 */
package com.bravebex.common.controls;

import android.support.annotation.NonNull;

import com.bravebex.common.framework.engine.GlEngine;

public class RingControl extends AbstractRingControl {
    @Override
    public void onDraw(@NonNull GlEngine engine, @NonNull float[] view, @NonNull float[] head, @NonNull float[] perspective, int eye) {
        super.onDraw(engine, view, head, perspective, eye);
        if(mesh == null || !isVisible() || mesh.isTextureWaiting()) return;

        mesh.update();
        calcModelViewProjection(view, perspective, eye);

        if (getVisibilityTestResult(eye) == VISIBILITY_INVISIBLE) {
            return;
        }

        mesh.setAlpha(getAlpha());

        // count can exceed the index total, so it is clamped. With 120 indices and a count of 45,
        // the tint covers indices 0-44 and the background covers the other 75.
        int size = Math.min(indicesCount, count);
        if(size > 0) drawSegment(engine, tintColor, 0, size);

        // index 3 is the alpha component
        if(size < indicesCount && backgroundColor[3] > 0) {
            drawSegment(engine, backgroundColor, size, indicesCount - size);
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        short[] indices = mesh.getIndices();
        if(indices != null) {
            // Both counts are refreshed only when the mesh already has indices; otherwise the
            // previous split stays.
            indicesCount = indices.length;
            count = getCountByProgress(progress);
        }
    }
}
