/*
 * Callbacks for a control gaining or losing focus.
 */
package com.bravebex.common.controls;

public interface OnControlFocus {
    void onControlFocused(Control control);
    void onControlUnfocused(Control control);
}
