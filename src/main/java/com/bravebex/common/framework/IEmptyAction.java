/*
 * Declares a callback that takes no arguments and returns nothing.
 */
package com.bravebex.common.framework;

public interface IEmptyAction {
    void callback();

}
