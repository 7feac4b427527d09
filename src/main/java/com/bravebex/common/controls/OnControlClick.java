/*
 * Callback receiving the control that was clicked.
 */
package com.bravebex.common.controls;

public interface OnControlClick {
    void click(Control control);
}
