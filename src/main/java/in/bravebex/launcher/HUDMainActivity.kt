package `in`.bravebex.launcher

import com.bravebex.common.framework.Scene
import com.bravebex.remote.scenes.SearchResultScene

/**
 * VR start for the HUD player: the playlist home, whose tiles open the player over the camera.
 */
class HUDMainActivity : MainActivity() {
    override fun createScene(): Scene =
        (super.createScene() as SearchResultScene).apply { setHudPlayer(true) }
}
