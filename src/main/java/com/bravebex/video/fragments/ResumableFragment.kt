/*
 * Abstract frame layout that takes its scene, resources and sound managers from a
 * `BravebexContext`.
 */
package com.bravebex.video.fragments

import com.bravebex.BravebexContext
import com.bravebex.common.controls.FrameLayout

abstract class ResumableFragment(context: BravebexContext) : FrameLayout(context.sceneManager, context.resourcesManager, context.soundManager) {
}
