/*
 * Animates an indeterminate ring spinner with two positions that travel round the ring at
 * different speeds. onUpdate treats its argument as elapsed milliseconds, advances both positions
 * in updateProgress and converts each to an index count. onDraw then paints the ring in up to four
 * runs, so that a tinted arc of count indices begins at countSecond and wraps past the end back to
 * the start.
 */
package com.bravebex.common.controls;

import android.support.annotation.NonNull;

import com.bravebex.common.framework.engine.GlEngine;

public class ProgressbarIndeterminateControl extends AbstractRingControl {
    private int countSecond;
    /**
     * Gap below which the two positions count as overlapping, followed by the separation (as a
     * fraction of the ring) restored when that happens.
     */
    private float emptySegment = 0.01f;
    private float minSegment = 0.1f;
    /**
     * Speeds in ring turns per second; the first is faster, so it regularly catches up with the
     * second.
     */
    private float speedFirst = 0.6f;
    private float speedSecond = 0.5f;
    private float progressSecond;

    public ProgressbarIndeterminateControl() {
        super();
        progress = 0;
        progressSecond = 0;
    }

    @Override
    public void onDraw(@NonNull GlEngine glEngine, @NonNull float[] eyeView, @NonNull float[] headView, @NonNull float[] perspective, int eye) {
        super.onDraw(glEngine, eyeView, headView, perspective, eye);
        if (mesh != null && isVisible() && !mesh.isTextureWaiting()) {
            mesh.update();

            calcModelViewProjection(eyeView, perspective, eye);
            if (getVisibilityTestResult(eye) != VISIBILITY_INVISIBLE) {
                mesh.setAlpha(getAlpha());
                int offset = 0;
                int count = indicesCount;
                int size = countSecond;
                // The first run is the overflow of countSecond + count past the end of the ring:
                // with 100 indices, count 30 and countSecond 80, the runs are tint 0–10,
                // background 10–80 and tint 80–100, with no remainder.
                int size2 = Math.min(count, Math.max(0, this.count + size - indicesCount));
                if (size2 > 0) {
                    drawSegment(glEngine, tintColor, offset, size2);
                    offset += size2;
                    count -= size2;
                    size = Math.max(0, size - size2);
                }
                size2 = Math.min(count, size);
                if (size2 > 0 && count > 0) {
                    drawSegment(glEngine, backgroundColor, offset, size2);
                    offset += size2;
                    count -= size2;
                }
                size2 = Math.min(count, this.count);
                if (size2 > 0 && count > 0) {
                    drawSegment(glEngine, tintColor, offset, size2);
                    offset += size2;
                    count -= size2;
                }
                if (count > 0) {
                    drawSegment(glEngine, backgroundColor, offset, count);
                }
            }
        }
    }

    @Override
    public void onUpdate(long timeMs) {
        super.onUpdate(timeMs);
        updateProgress(timeMs / 1000f);
    }

    private void updateProgress(float deltaTime) {
        // When the faster position nearly catches the slower one, it is pushed 0.1 ahead, so the
        // tinted arc jumps back to about a tenth of a turn.
        if (Math.abs(progress - progressSecond) < emptySegment) {
            progress = progressSecond + minSegment;
        }
        progress += speedFirst * deltaTime;
        // Both positions wrap at 1: 0.95 plus 0.6 × 0.1 s gives 1.01, stored as 0.01.
        progress %= 1;
        count = getCountByProgress(progress);

        progressSecond += speedSecond * deltaTime;
        progressSecond %= 1;
        countSecond = getCountByProgress(progressSecond);
    }
}
