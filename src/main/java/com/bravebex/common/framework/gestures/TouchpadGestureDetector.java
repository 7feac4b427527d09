/*
 * Base type for touchpad gesture detectors. Each subclass consumes TouchInfo events in
 * onTouchEvent and returns whether a listener handled them. reset() clears per-gesture state and
 * does nothing by default. The static constants give the touchpad size and the tolerance that
 * subclasses use in comparisons.
 */
package com.bravebex.common.framework.gestures;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;
import com.bravebex.common.framework.TouchInfo;

public abstract class TouchpadGestureDetector {
    // Size of touchpad
    public static float TOUCHPAD_DIAMETER = 1.0f;
    // Epsilon
    public static float EPS = 0.0001f;

    public abstract boolean onTouchEvent(@NonNull final TouchInfo event, @Nullable final Control target);

    @SuppressWarnings("EmptyMethod")
    public void reset() {}
}
