/*
 * Adapter contract for a grid menu: creates sized controls, binds and releases them by position,
 * and reports rows, columns and item count.
 */
package com.bravebex.common.controls.menus;

import com.bravebex.common.controls.Control;

public interface AbstractMenuAdapter<T extends Control> {
    T createControl(float width, float height);
    void bindControl(final T control, final int position);
    void unbindControl(final T control);
    void removeControl(final T control);
    int getRows();
    int getColumns();
    int getCount();
}
