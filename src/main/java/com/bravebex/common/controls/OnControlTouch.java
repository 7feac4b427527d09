/*
 * Touch handler; the control passed in may be null.
 */
package com.bravebex.common.controls;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bravebex.common.framework.TouchInfo;

public interface OnControlTouch {

    boolean onTouchEvent(@NonNull TouchInfo event, @Nullable Control control);
}
