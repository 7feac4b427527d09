package `in`.bravebex.launcher

import com.bravebex.common.framework.Scene
import com.bravebex.video.scenes.VideoListScene

/** The local video browser whose files open in the HUD player over the camera. */
class LocalVideosHUDActivity : LocalVideosActivity() {
    override fun createScene(): Scene = (super.createScene() as VideoListScene).apply { isHUDPlayer = true }
}
