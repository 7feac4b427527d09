/*
 * Recognises a four-way swipe from a down and up pair only; moves are ignored. On up, the time
 * since the stored down must lie strictly between the minimum and maximum. One axis must also beat
 * the other by more than EPS and exceed minDistanceSwipe. The matching callback then fires and its
 * result is returned.
 */
package com.bravebex.common.framework.gestures;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;
import com.bravebex.common.framework.TouchInfo;

public class TouchpadSwipeDetector extends TouchpadGestureDetector {

    private static final int defaultMinSwipeTime = 100;
    private static final int defaultMaxSwipeTime = 1000;
    private static final float defaultMinSwipeDistance = 0.35f;
    public static final String TAG = TouchpadSwipeDetector.class.getSimpleName();

    private TouchpadSwipeListener swipeListener;
    private int minSwipeTime;
    private int maxSwipeTime;
    private float minDistanceSwipe;
    private TouchInfo lastActionDownEvent;

    public interface TouchpadSwipeListener {

        boolean onSwipeUp();

        boolean onSwipeDown();

        boolean onSwipeLeft();

        boolean onSwipeRight();
    }

    public TouchpadSwipeDetector() {
        this(defaultMinSwipeTime, defaultMaxSwipeTime, defaultMinSwipeDistance);
    }

    public TouchpadSwipeDetector(int minSwipeTime, int maxSwipeTime, float minDistanceSwipe) {
        this.minSwipeTime = minSwipeTime;
        this.maxSwipeTime = maxSwipeTime;
        this.minDistanceSwipe = minDistanceSwipe;
    }

    public void setSwipeListener(final TouchpadSwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setMinSwipeTime(int minSwipeTime) {
        this.minSwipeTime = minSwipeTime;
    }

    public void setMaxSwipeTime(int maxSwipeTime) {
        this.maxSwipeTime = maxSwipeTime;
    }

    public void setMinDistanceSwipe(float minDistanceSwipe) {
        this.minDistanceSwipe = minDistanceSwipe;
    }

    @Override
    public boolean onTouchEvent(@NonNull final TouchInfo event, @Nullable final Control target) {
        if (event.getSource() == TouchInfo.SOURCE_TOUCH) {
            switch (event.getAction()) {
                case TouchInfo.ACTION_DOWN:
                    // Each down replaces any earlier stored one, so the swipe is measured from the
                    // latest touch.
                    lastActionDownEvent = event;
                    break;
                case TouchInfo.ACTION_UP:
                    // Both bounds are strict: with the defaults, a duration of exactly 100 or 1000
                    // is rejected.
                    if (lastActionDownEvent != null && swipeListener != null && event.getTimestamp() - lastActionDownEvent.getTimestamp() < maxSwipeTime && event.getTimestamp() - lastActionDownEvent.getTimestamp() > minSwipeTime) {
                        float distance_X = event.getX() - lastActionDownEvent.getX();
                        float distance_Y = event.getY() - lastActionDownEvent.getY();
                        // A movement of dx 0.5 and dy -0.2 passes here and reports right. When
                        // both axes move equally, neither branch fires.
                        if (Math.abs(distance_X) - Math.abs(distance_Y) > EPS && Math.abs(distance_X) > minDistanceSwipe) {
                            reset();
                            // The stored down is cleared before the callback, so a second up
                            // cannot pair with it.
                            return distance_X > 0 ? swipeListener.onSwipeRight() : swipeListener.onSwipeLeft();
                        }
                        if (Math.abs(distance_Y) - Math.abs(distance_X) > EPS && Math.abs(distance_Y) > minDistanceSwipe) {
                            reset();
                            // A positive Y difference is treated as a downward swipe.
                            return distance_Y > 0 ? swipeListener.onSwipeDown() : swipeListener.onSwipeUp();
                        }
                    }
                    // A rejected up leaves the stored down in place and returns false.
                    break;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        lastActionDownEvent = null;
    }
}
