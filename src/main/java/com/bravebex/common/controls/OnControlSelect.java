/*
 * Callback receiving the control that was selected.
 */
package com.bravebex.common.controls;

public interface OnControlSelect {
    void selected(Control control);
}
