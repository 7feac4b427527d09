package `in`.bravebex.launcher

import com.bravebex.common.framework.Scene
import com.bravebex.remote.RemoteVideoSourceConfiguration
import com.bravebex.remote.scenes.SearchResultScene

/**
 * Facebook videos (source 2) in VR: the 360 results of Facebook's video search for its words; the
 * search button searches for others.
 */
class FacebookVideosMainActivity : MainActivity() {
    override fun createScene(): Scene = SearchResultScene(sceneManager, resourcesManager, soundManager).apply {
        setBackButtonVisible(false)
        setSearchedText("360 travel")
        configureVideoSource(RemoteVideoSourceConfiguration(2, 2))
    }
}
