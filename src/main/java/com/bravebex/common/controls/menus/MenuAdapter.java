/*
 * Supplies GridMenuControl with item count, new controls and binding to positions.
 */
package com.bravebex.common.controls.menus;

import com.bravebex.common.controls.Control;

public interface MenuAdapter {
    Control createControl();
    void bindControl(Control control, int position);
    int getCount();
    Object getItem(int id);
}
