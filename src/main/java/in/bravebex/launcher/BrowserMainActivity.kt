package `in`.bravebex.launcher

import com.bravebex.browser.scenes.BrowserScene
import com.bravebex.common.framework.Scene

/**
 * The VR web browser: shows BrowserScene, which opens its home page.
 */
class BrowserMainActivity : MainActivity() {
    override fun createScene(): Scene =
        BrowserScene(sceneManager, resourcesManager, soundManager).apply { isBackActionAvailable = false }
}
