/*
 * Bundles the scene, resources and sound managers with an event bus into one holder. Every field
 * is set once in a constructor and never reassigned.
 */
package com.bravebex

import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager

import de.greenrobot.event.EventBus

class BravebexContext {
    val sceneManager: SceneManager
    val resourcesManager: ResourcesManager
    val eventBus: EventBus
    val soundManager: SoundManager

    constructor(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager) {
        this.sceneManager = sceneManager
        this.resourcesManager = resourcesManager
        this.soundManager = soundManager
        // Without an explicit bus, the shared default greenrobot EventBus instance is used.
        this.eventBus = EventBus.getDefault()
    }

    constructor(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager, eventBus: EventBus) {
        this.sceneManager = sceneManager
        this.resourcesManager = resourcesManager
        this.soundManager = soundManager
        this.eventBus = eventBus
    }
}
