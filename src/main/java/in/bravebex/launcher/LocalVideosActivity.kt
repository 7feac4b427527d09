package `in`.bravebex.launcher

import android.content.Intent
import android.os.Bundle

import com.bravebex.common.framework.Scene
import com.bravebex.video.scenes.VideoListScene
import com.bravebex.video.services.LocalVideosService

/**
 * VR start for the device's videos: the folder and file grids of the local video browser, which
 * open the VLC player.
 */
open class LocalVideosActivity : MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(applicationContext, LocalVideosService::class.java))
    }

    override fun createScene(): Scene =
        VideoListScene(sceneManager, resourcesManager, soundManager).apply {
            homeButtonVisible = false
        }
}
