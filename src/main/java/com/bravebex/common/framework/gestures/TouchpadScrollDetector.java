/*
 * Converts a drag on the touchpad into scroll steps along one axis. The direction is either preset
 * or picked from the first move's dominant axis. Movement relative to the previous event is
 * accumulated along that axis. Each full step calls the listener with ±1, followed by a call with
 * the leftover fraction. On lift, the final position is processed, cancel() reports the remaining
 * fractions, and reset restores the configured direction.
 */
package com.bravebex.common.framework.gestures;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;
import com.bravebex.common.framework.TouchInfo;

public class TouchpadScrollDetector extends TouchpadGestureDetector {

    public static final int SCROLL_DIRECTION_NONE = 0;
    public static final int SCROLL_DIRECTION_VERTICAL = 1;
    public static final int SCROLL_DIRECTION_HORIZONTAL = 2;

    private static final float defaultStep = 0.2f;
    public static final String TAG = TouchpadSwipeDetector.class.getSimpleName();

    private TouchpadScrollListener scrollListener;
    private float currentVerticalDistance;
    private float currentHorizontalDistance;
    private float step;
    private TouchInfo lastActionEvent;
    /**
     * NONE means the axis is chosen anew for each gesture; reset copies this value back into
     * direction.
     */
    private int defaultDirection = SCROLL_DIRECTION_NONE;
    private int direction = defaultDirection;

    public interface TouchpadScrollListener {

        boolean onVerticalScroll(float delta);
        boolean onHorizontalScroll(float delta);
        boolean cancel(float deltaX, float deltaY);
    }

    public TouchpadScrollDetector() {
        this(defaultStep);
    }

    public TouchpadScrollDetector(float step) {
        setStep(step);
    }

    public void setStep(float step) {
        // The step is clamped to [0, TOUCHPAD_DIAMETER], so one step never exceeds the pad size.
        if (step < 0.0f) {
            step = 0.0f;
        } else if (step > TOUCHPAD_DIAMETER) {
            step = TOUCHPAD_DIAMETER;
        }
        this.step = step;
    }

    public void setScrollListener(final TouchpadScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Sets both fields, so the direction applies to the current gesture and also survives reset().
     */
    public void setScrollDirection(final int scrollDirection) {
        defaultDirection = scrollDirection;
        direction = scrollDirection;
    }

    @Override
    public boolean onTouchEvent(@NonNull final TouchInfo event, @Nullable final Control target) {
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
        currentVerticalDistance = 0.0f;
        currentHorizontalDistance = 0.0f;
        lastActionEvent = null;
        direction = defaultDirection;
    }

    private float getSign(final float number) {
        return number > 0.0f ? 1.0f : -1.0f;
    }

    private boolean onActionDown(TouchInfo downEvent) {
        lastActionEvent = downEvent;
        return false;
    }

    private boolean onActionMove(TouchInfo moveEvent) {
        boolean result = false;
        if (lastActionEvent != null) {
            if (scrollListener != null) {
                // The axis is locked once per gesture. A tie, including a first move with no
                // displacement, selects vertical.
                if (direction == SCROLL_DIRECTION_NONE) {
                    float distance_X = moveEvent.getX() - lastActionEvent.getX();
                    float distance_Y = moveEvent.getY() - lastActionEvent.getY();
                    if (Math.abs(distance_X) > Math.abs(distance_Y)) {
                        direction = SCROLL_DIRECTION_HORIZONTAL;
                    } else {
                        direction = SCROLL_DIRECTION_VERTICAL;
                    }
                }
                switch (direction) {
                    case SCROLL_DIRECTION_VERTICAL:
                        // The difference is taken against the previous event rather than the down
                        // event, so each move adds only its own increment.
                        currentVerticalDistance += moveEvent.getY() - lastActionEvent.getY();
                        final float sign_y = getSign(currentVerticalDistance);
                        // With step 0.2 and -0.45 accumulated, sign is -1. The loop fires -1
                        // twice, leaving -0.05, and the line after reports -0.25 of a step.
                        while (Math.abs(step) >= EPS && step - currentVerticalDistance * sign_y < EPS) {
                            result |= scrollListener.onVerticalScroll(sign_y);
                            currentVerticalDistance -= step * sign_y;
                        }
                        result |= scrollListener.onVerticalScroll(currentVerticalDistance / step);
                        break;
                    case SCROLL_DIRECTION_HORIZONTAL:
                        currentHorizontalDistance += moveEvent.getX() - lastActionEvent.getX();
                        final float sign_x = getSign(currentHorizontalDistance);
                        while (Math.abs(step) >= EPS && step - currentHorizontalDistance * sign_x < EPS) {
                            result |= scrollListener.onHorizontalScroll(sign_x);
                            currentHorizontalDistance -= step * sign_x;
                        }
                        result |= scrollListener.onHorizontalScroll(currentHorizontalDistance / step);
                        break;
                }
            }
        }
        // The event is recorded even without a listener or a prior down, so the next move measures
        // from here.
        lastActionEvent = moveEvent;
        return result;
    }

    private void onActionUp(TouchInfo upEvent) {
        // The lift is treated as a final move before the leftovers are reported. The axis that was
        // not locked still holds 0, so it reports 0.
        onActionMove(upEvent);
        if (scrollListener != null) {
            // A zero step reports zeros instead of dividing.
            if (Math.abs(step) < EPS) {
                scrollListener.cancel(0.0f, 0.0f);
            } else {
                scrollListener.cancel(currentHorizontalDistance / step, currentVerticalDistance / step);
            }
        }
        reset();
    }
}
