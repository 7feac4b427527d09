/*
 * Supplies an external pointing ray, which Cursor uses ahead of its other inputs.
 */
package com.bravebex.common.framework;

import com.bravebex.common.components.Ray;

public interface IRayProvider {
    void getRay(Ray ray);

    boolean isRayAvailable();
}
