/*
 * Callback through which input sources report a raw touch or key event, with an optional control
 * it landed on.
 */
package com.bravebex.common.framework;

import android.support.annotation.Nullable;

import com.bravebex.common.controls.Control;

public interface TouchListener {
    void touchAction(int source, int action, float x, float y, float z, long newTimeStamp, @Nullable Control control);
}
