package `in`.bravebex.launcher

import com.bravebex.common.framework.Scene
import com.bravebex.remote.RemoteVideoSourceConfiguration
import com.bravebex.remote.scenes.ChannelScene

/**
 * VR start for the channel browser: the playlists of one YouTube channel.
 */
class ChannelMainActivity : MainActivity() {
    override fun createScene(): Scene =
        ChannelScene(sceneManager, resourcesManager, soundManager).apply {
            setHomeButtonVisible(false)
            setChanelId("UCbrvbxVrTestChannel0001")
            configureVideoSource(RemoteVideoSourceConfiguration(2, 0))
        }
}
