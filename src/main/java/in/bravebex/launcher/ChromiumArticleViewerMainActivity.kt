package `in`.bravebex.launcher

import com.bravebex.browser.scenes.ChromiumArticleViewerScene
import com.bravebex.common.framework.Scene
import com.bravebex.remote.services.data.RemoteVideoItemDescription

/**
 * The Chromium article viewer for one article, with its bookmark button.
 */
class ChromiumArticleViewerMainActivity : ChromiumMainActivity() {

    override fun createScene(): Scene =
        ChromiumArticleViewerScene(bravebexContext()).apply {
            isBackActionAvailable = false
            article = RemoteVideoItemDescription().apply {
                url = "http://articles.example/virtual-reality"
                title = "Virtual reality"
                setSchemeId("article:virtual-reality")
            }
        }
}
