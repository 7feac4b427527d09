package `in`.bravebex.launcher

import android.content.Intent
import android.os.Bundle

import com.bravebex.common.framework.Scene
import com.bravebex.video.scenes.PluginsListScene
import com.bravebex.video.service.PluginsService

/**
 * Video plugins in VR: starts PluginsService, which loads the plugin list from the plugin server,
 * and shows PluginsListScene without its home button.
 */
class PluginsActivity : MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(applicationContext, PluginsService::class.java))
    }

    override fun createScene(): Scene = PluginsListScene(sceneManager, resourcesManager, soundManager).apply {
        setHomeButtonVisible(false)
    }
}
