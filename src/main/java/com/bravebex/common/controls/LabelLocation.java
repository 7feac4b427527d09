/*
 * Label side values accepted by ImageWithLabelControl.setLabelLocation.
 */
package com.bravebex.common.controls;

public final class LabelLocation {
    public static final byte ON_LEFT = 0;
    public static final byte ON_RIGHT = 1;
    public static final byte ON_TOP = 2;
    public static final byte ON_BOTTOM = 3;
}
