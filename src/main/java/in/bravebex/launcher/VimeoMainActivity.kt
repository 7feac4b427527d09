package `in`.bravebex.launcher

import com.bravebex.common.framework.Scene
import com.bravebex.remote.RemoteVideoSourceConfiguration
import com.bravebex.remote.scenes.SearchResultScene

/**
 * VR start for Vimeo: the videos of one Vimeo channel, played as 360 unless their tags say
 * otherwise; the search action searches Vimeo.
 */
class VimeoMainActivity : MainActivity() {
    override fun createScene(): Scene =
        SearchResultScene(sceneManager, resourcesManager, soundManager).apply {
            setBackButtonVisible(false)
            setPlaylistId(CHANNEL, "Staff Picks")
            configureVideoSource(RemoteVideoSourceConfiguration(2, 3))
        }

    companion object {
        const val CHANNEL = "staffpicks"
    }
}
