package `in`.bravebex.playlist.launcher

import android.os.Bundle

import com.bravebex.common.framework.Scene
import com.bravebex.common.scenes.ExitFromVRTurorialScene

open class PlaylistDayDreamMainActivity : PlaylistMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        magnetEnabled = false
    }

    /** The Daydream viewer has no close button: the home explains how to leave VR until that page was finished. */
    override fun createScene(): Scene = super.createScene().apply {
        if (!resourcesManager.getProperty(ExitFromVRTurorialScene.EXIT_FROM_VR_TUTORIAL, false)) {
            showDialogue(ExitFromVRTurorialScene(sceneManager, resourcesManager, soundManager), false)
        }
    }
}
