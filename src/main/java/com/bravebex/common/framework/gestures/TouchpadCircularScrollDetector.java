/*
 * Turns a finger circling a center point into rotation steps. A down event outside the center zone
 * arms tracking by storing its angle. Each move then adds the signed angle change to currentAngle,
 * calls onCircularScroll(±1) once per full step, and finally calls it with the leftover fraction
 * of a step. Entering the center zone or lifting the finger reports the remaining fraction through
 * cancel(), then clears the state, so tracking resumes only after a new down.
 */
package com.bravebex.common.framework.gestures;

import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;
import com.bravebex.common.framework.TouchInfo;
import com.bravebex.common.utils.HLog;

public class TouchpadCircularScrollDetector extends TouchpadGestureDetector {
    private static final float defaultStep = 10.0f;
    public static final String TAG = TouchpadSwipeDetector.class.getSimpleName();

    private TouchpadCircularScrollListener scrollListener;
    private float currentAngle;
    private float step;
    private PointF touchpadCenter = new PointF(0.5f, 0.5f);
    /**
     * Negative means no gesture is being tracked; getAngle only returns values in (0, 360], so -1
     * cannot collide with a real angle.
     */
    private float lastAngle = -1.0f;
    /**
     * Stored squared so pointInCenter can compare against x²+y² without a square root; the default
     * equals a radius of 0.15.
     */
    private float squaredMinDistanceToCenter = 0.0225f;

    public interface TouchpadCircularScrollListener {

        boolean onCircularScroll(float delta);

        boolean cancel(float delta);
    }

    public TouchpadCircularScrollDetector() {
        this(defaultStep);
    }

    public TouchpadCircularScrollDetector(float step) {
        setStep(step);
    }

    public void setStep(float step) {
        // Negative steps are clamped to zero, and a zero step disables whole-step callbacks in
        // onActionMove.
        this.step = step < 0.0f ? 0.0f : step;
    }

    @SuppressWarnings("unused")
    public void setScrollListener(final TouchpadCircularScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setTouchpadCenter(final float coordX, final float coordY) {
        touchpadCenter.set(coordX, coordY);
    }

    public void setMinDistanceToCenter(float minDistanceToCenter) {
        squaredMinDistanceToCenter = minDistanceToCenter * minDistanceToCenter;
    }


    @Override
    public boolean onTouchEvent(@NonNull final TouchInfo event, @Nullable final Control target) {
        HLog.d(TAG, event.toString());
        if (event.getSource() == TouchInfo.SOURCE_TOUCH) {
            switch (event.getAction()) {
                case TouchInfo.ACTION_DOWN:
                    return onActionDown(event);
                case TouchInfo.ACTION_MOVE:
                    return onActionMove(event);
                case TouchInfo.ACTION_UP:
                    onActionUp(event);
                    break;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        currentAngle = 0.0f;
        lastAngle = -1.0f;
    }

    private float getAngle(TouchInfo event) {
        // atan2 yields degrees in (-180, 180] relative to touchpadCenter.
        float angle = (float) Math.toDegrees(Math.atan2(event.getY() - touchpadCenter.y, event.getX() - touchpadCenter.x));
        // Non-positive angles are shifted up, giving (0, 360]; for example -90 becomes 270 and 0
        // becomes 360.
        if (!(angle > 0)) {
            angle += 360.0f;
        }
        return angle;
    }

    /**
     * Returns the shortest signed turn from first to second. Going from 350 to 10 gives -340,
     * which is corrected to +20, so crossing the 0/360 seam does not look like a near-full reverse
     * turn.
     */
    private float getDeltaBetweenAngles(final float first, final float second) {
        float delta = second - first;

        if (delta < -180) {
            delta += 360;
        } else if (delta > 180) {
            delta -= 360;
        }

        return delta;
    }

    private float getSign(final float number) {
        return number > 0.0f ? 1.0f : -1.0f;
    }

    private boolean onActionDown(TouchInfo downEvent) {
        // A touch that starts in the center zone leaves lastAngle at -1, so later moves emit
        // nothing.
        if (!pointInCenter(downEvent)) {
            lastAngle = getAngle(downEvent);
        }
        return false;
    }

    private boolean onActionMove(TouchInfo moveEvent) {
        boolean result = false;
        // cancel() resets lastAngle to -1, so the block below is skipped, and stays skipped until
        // the next down.
        if (pointInCenter(moveEvent)) {
            cancel();
        }
        float angle = getAngle(moveEvent);
        if (lastAngle >= 0.0f) {
            if (scrollListener != null) {
                final float delta = getDeltaBetweenAngles(lastAngle, angle);
                currentAngle += delta;
                if (delta > 1.0f)
                    HLog.d(TAG, "onActionMove. delta = " + delta + "; accumulated angle for step = " + currentAngle);
                final float sign = getSign(currentAngle);
                // Step 10 with 25 degrees accumulated fires +1 twice, leaving 5; the call after
                // the loop then reports 0.5. EPS lets a value within tolerance of a full step
                // still count.
                while (step >= EPS && step - currentAngle * sign < EPS) {
                    result |= scrollListener.onCircularScroll(sign);
                    currentAngle -= step * sign;
                }
                result |= scrollListener.onCircularScroll(currentAngle / step);
                // The baseline advances only after the change has been accumulated, so each move
                // adds just its own increment.
                lastAngle = angle;
            }
        }
        return result;
    }

    private void onActionUp(TouchInfo upEvent) {
        // The lift position is processed as a last move first, so its rotation is counted before
        // the remainder is reported.
        onActionMove(upEvent);
        cancel();
    }

    private void cancel() {
        HLog.d(TAG, "cancel");
        // Nothing is reported unless a gesture was armed; with a zero step, 0 is reported instead
        // of dividing.
        if (lastAngle >= 0.0f) {
            if (scrollListener != null){
                if (Math.abs(step) < EPS) {
                    scrollListener.cancel(0.0f);
                } else {
                    scrollListener.cancel(currentAngle / step);
                }
            }
        }
        reset();
    }

    private boolean pointInCenter(final float x, final float y) {
        return (x * x + y * y <= squaredMinDistanceToCenter);
    }

    private boolean pointInCenter(TouchInfo event) {
        return pointInCenter(event.getX() - touchpadCenter.x, event.getY() - touchpadCenter.y);
    }
}
