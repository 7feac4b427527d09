package `in`.bravebex.launcher

import com.bravebex.BravebexContext
import com.bravebex.browser.scenes.ArticleViewerScene
import com.bravebex.common.framework.Scene
import com.bravebex.remote.services.data.RemoteVideoItemDescription

import `in`.bravebex.social.data.SocialResources

/**
 * The VR article viewer: shows ArticleViewerScene for one article, whose bookmark button adds and
 * removes that article's bookmark.
 */
class ArticleViewerMainActivity : MainActivity() {
    override fun createScene(): Scene =
        ArticleViewerScene(BravebexContext(sceneManager, resourcesManager, soundManager)).apply {
            isBackActionAvailable = false
            setArticle(RemoteVideoItemDescription().apply {
                url = "https://en.wikipedia.org/wiki/Virtual_reality"
                title = "Virtual reality"
                schemeId = SocialResources.encodeResource(SocialResources.TYPE_ARTICLE, "wikipedia-virtual-reality")
            })
        }
}
