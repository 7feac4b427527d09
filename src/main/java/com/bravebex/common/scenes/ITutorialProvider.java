/*
 * Supplies the scene that SimpleInputScene returns from getTutorial.
 */
package com.bravebex.common.scenes;

import com.bravebex.common.framework.Scene;

public interface ITutorialProvider {
    Scene getTutorialScene();
}
