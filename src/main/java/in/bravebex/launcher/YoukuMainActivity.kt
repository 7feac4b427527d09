package `in`.bravebex.launcher

import com.bravebex.common.framework.Scene
import com.bravebex.remote.RemoteVideoSourceConfiguration
import com.bravebex.remote.scenes.ChannelScene

/**
 * VR start for Youku: the channel scene lists the playlists of one Youku user (360° videos from
 * source 1, Youku); a playlist opens its videos, and its search looks up Youku videos.
 */
class YoukuMainActivity : MainActivity() {

    override fun createScene(): Scene =
        ChannelScene(sceneManager, resourcesManager, soundManager).apply {
            setHomeButtonVisible(false)
            setChanelId(YOUKU_USER)
            configureVideoSource(RemoteVideoSourceConfiguration(2, 1))
        }

    companion object {
        const val YOUKU_USER = "UNDY4MzQzNjAw"
    }
}
