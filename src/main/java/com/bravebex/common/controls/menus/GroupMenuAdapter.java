/*
 * Supplies GroupMenu with group counts, per-group item counts and item controls.
 */
package com.bravebex.common.controls.menus;

import com.bravebex.common.controls.Control;

public interface GroupMenuAdapter {
    int getGroupsCount();

    int getCount(int groupId);

    Control createControl(int group, int position);

    Object getItem(int id);
}
