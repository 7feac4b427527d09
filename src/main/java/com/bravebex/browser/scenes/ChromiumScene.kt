/*
 * Shows a Chromium web page in a scene, with a header toolbar above it and a list of detected
 * video streams beside it. onCreate sizes and lays out the three controls, loads the start URL and
 * registers the scene as the shell listener. Page events such as URL, progress, loading state and
 * back/forward enablement then flow back into the header. Text entry is deferred: header or
 * page-field callbacks set flags, onUpdate opens an input dialogue on the next frame, and
 * onInputFinish either runs a search or pastes the text. Streams reach the side list in two ways:
 * the shared ContentVideoInfoCallback, registered in onStart and cleared in onStop, and a
 * per-frame countdown after each page load that matches the visible URL against knownVideoHosts.
 */
package com.bravebex.browser.scenes

import android.net.Uri
import com.bravebex.BravebexContext
import com.bravebex.VideoConstants
import com.bravebex.browser.controls.ChromiumControl
import com.bravebex.browser.fragments.BrowserHeaderFragment
import com.bravebex.browser.fragments.StreamsFragment
import com.bravebex.common.framework.ActionsScene
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.Scene
import com.bravebex.common.scenes.SimpleInputSceneBuilder
import com.bravebex.common.utils.HLog
import com.bravebex.remote.scenes.VideoPlayerScene
import com.bravebex.remote.services.data.RemoteVideoItemDescription
import `in`.bravebex.browser.R
import `in`.bravebex.social.data.SocialResources
import org.chromium.content.browser.ContentVideoInfoCallback
import org.chromium.content_shell.ShellChangesListener

/**
 * Acts as the listener for three sources at once: shell changes from ChromiumControl, header
 * button clicks and finished text input.
 */
open class ChromiumScene(bravebexContext: BravebexContext) : ActionsScene(
    bravebexContext.sceneManager,
    bravebexContext.resourcesManager,
    bravebexContext.soundManager
), ShellChangesListener, BrowserHeaderFragment.HeaderButtonsListener, SimpleInputSceneBuilder.InputFinishListener {

    companion object {
        /**
         * Vertical space reserved for the header; updateSize subtracts it from minHeight to size
         * the page, then adds it back to the scene height.
         */
        private const val TOOLBAR_HEIGHT = 3.0f
        /**
         * Milliseconds between the end of a page load and the known-host check; onUpdate counts it
         * down by each frame's time.
         */
        private const val YOUTUBE_STREAM_TIMEOUT = 1000L
        /**
         * Used both as the stored property key read in isTutorialShown and as the tag given to the
         * tutorial scene.
         */
        private const val TAG_TUTORIAL = "tutorial_browser"
        private const val TAG = "ChromiumScene"

        private const val HOME_URL = "http://bravebex.com"
    }

    /**
     * The controls are lazy, so the availability setters below create headerFragment on first use,
     * even before onCreate.
     */
    protected val chromiumControl by lazy { ChromiumControl(bravebexContext) }
    protected val headerFragment by lazy {
        BrowserHeaderFragment(
            sceneManager,
            resourcesManager,
            soundManager
        )
    }

    protected val streamsFragment by lazy {
        StreamsFragment(
            sceneManager,
            resourcesManager,
            soundManager
        )
    }


    /**
     * Makes isTutorialShown read the stored property only on its first call; every later call
     * returns true.
     */
    protected var tutorialShown = false

    /**
     * Set by the search button and by page-field focus; onUpdate consumes it and opens one input
     * dialogue per request.
     */
    protected var showInputScene = false
    /**
     * True only while input came from a focused page field, so that dismissDialogue resets the web
     * node focus afterwards.
     */
    protected var needResetFocus = false

    /**
     * Remaining milliseconds before the known-host check; 0 or less means no check is pending.
     */
    protected var youtubeStreamTimeout = 0L

    protected var isSearchInput = true

    var isTutorialAvailable = true
    var isBackActionAvailable = true
    var isChooseSkyboxAvailable = true

    /**
     * Acts only on a change. While the scene is started, it switches the user agent (desktop when
     * not mobile) and rebuilds the actions; before that, onCreate applies the value.
     */
    var isMobilePlatform = false
        set(value) {
            if (field != value) {
                field = value
                if (isStarted) {
                    chromiumControl.setUseDesktopUserAgent(!value, true)
                    updateActions()
                }
            }
        }

    var isChoosePlatformAvailable = true
        set(value) {
            if (field != value) {
                field = value
                updateActions()
            }
        }

    /**
     * Forwarded to the header on every assignment, even when the value is unchanged.
     */
    var isNavigationAvailable = true
        set(value) {
            field = value
            headerFragment.setNavigationAvailable(value)
        }
    var isBookmarksAvailable = false
        set(value) {
            field = value
            headerFragment.setBookmarksAvailable(value)
        }
    /**
     * Forwarded to the header only on a change; getActions also reads it to decide whether to
     * offer action 1.
     */
    var isSearchAvailable = true
        set(value) {
            if (field != value) {
                field = value
                headerFragment.setSearchAvailable(value)
            }
        }
    var isHomeAvailable = false
        set(value) {
            field = value
            headerFragment.setHomeAvailable(value)
        }
    /**
     * On a change, registers or clears the page video callback; onStart applies the current value
     * again.
     */
    var isStreamListenerEnable = false
        set(value) {
            if (field != value) {
                field = value
                updateStreamListener()
            }
        }

    /**
     * Type values compared against SocialResources.getType of a URL's scheme id; while the array
     * is empty, no check runs.
     */
    var knownVideoHosts = arrayOf<Int>()
    /**
     * Prefix for search queries; the URL-encoded text is appended, so "red cat" becomes
     * ...search?q=red%20cat.
     */
    var searchProvider = "http://www.google.com/search?q="
    /**
     * Updated both by loadUrl and by page navigation through onUpdateUrl, so it follows the page
     * actually shown.
     */
    var url = HOME_URL
        protected set

    /**
     * Numbers auto-named entries "Video 1", "Video 2" and so on. It advances only when addIfNew
     * accepts a link, so rejected links leave no gaps in the numbering.
     */
    private var streamIndex = 1

    /**
     * Lower bounds for the scene size; minHeight includes the toolbar.
     */
    private var minWidth = 30.0f
    private var minHeight = 17.0f

    override fun onCreate() {
        super.onCreate()

        // 3 * PI / 4
        setRangeY(2.356194490192345f)
        setDisableFocusWithoutCursor(false)

        setWidth(minWidth)
        setHeight(minHeight)

        // Must precede updateSize, which places the page below headerFragment.bottom and the
        // streams list next to the page's edges.
        createUI()
        updateSize()

        // Applied before the first load, so the start page already uses the chosen platform.
        chromiumControl.setUseDesktopUserAgent(!isMobilePlatform, false)
        chromiumControl.loadUrl(url, true)
        chromiumControl.shellChangesListener = this

        // Without a scheme id, a type-unknown id is derived from the URL's hash and the URL is
        // played directly. With a scheme id, the player is only shown with that description.
        streamsFragment.listener = object : StreamsFragment.StreamClickListener {
            override fun onStreamClicked(url: String, title: String, schemeId: String?) {
                val streamPlayer = VideoPlayerScene(sceneManager, resourcesManager, soundManager)
                streamPlayer.mode = VideoConstants.MODE_VIDEO_2D
                if (schemeId.isNullOrEmpty()) {
                    val videoDescription = RemoteVideoItemDescription()
                    videoDescription.setSchemeId(
                        SocialResources.encodeResource(
                            SocialResources.TYPE_UNKNOWN,
                            url.hashCode().toString()
                        )
                    )
                    videoDescription.title = title

                    streamPlayer.videoDescription = videoDescription
                    // The player is shown before playUrl is called on it.
                    this@ChromiumScene.show(streamPlayer)

                    streamPlayer.playUrl(url, null)
                } else {
                    val videoDescription = RemoteVideoItemDescription()
                    videoDescription.setSchemeId(schemeId)
                    videoDescription.title = title

                    streamPlayer.videoDescription = videoDescription
                    this@ChromiumScene.show(streamPlayer)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Reinstates the stream callback, because onStop always clears it.
        sceneManager.setSkybox(resourcesManager.currentSkybox)
        updateStreamListener()
        chromiumControl.onResume()
    }

    /**
     * ContentVideoInfoCallback is a single shared instance, so setting a listener replaces
     * whatever was registered before.
     */
    private fun updateStreamListener() {
        if (isStreamListenerEnable) {
            ContentVideoInfoCallback.getInstance()
                .setListener(object : ContentVideoInfoCallback.OnContentVideoInfoListener {
                    override fun onSourceUrlReceived(link: String) {
                        HLog.d(TAG, "onSourceUrlReceived $link")
                        // Duplicates rejected by addIfNew keep the counter unchanged.
                        if (streamsFragment.addIfNew(link, "Video $streamIndex", null)) {
                            streamIndex++
                        }
                    }

                    override fun onMetaInfoReceived(metaInfo: String?) {
                        HLog.d(TAG, "onMetaInfoReceived $metaInfo")
                    }
                })
        } else {
            ContentVideoInfoCallback.getInstance().setListener(null)
        }
    }

    override fun onStop() {
        // Media is suspended and the shared callback cleared before the base class stops the
        // scene.
        chromiumControl.suspendAllMediaPlayers()
        chromiumControl.onPause()
        ContentVideoInfoCallback.getInstance().setListener(null)
        super.onStop()
    }

    /**
     * The header takes the current flag values here, because the setters may have run before the
     * controls were added.
     */
    private fun createUI() {
        headerFragment.apply {
            this.setHeaderButtonsListener(this@ChromiumScene)
            setNavigationAvailable(this@ChromiumScene.isNavigationAvailable)
            setBookmarksAvailable(this@ChromiumScene.isBookmarksAvailable)
            setSearchAvailable(this@ChromiumScene.isSearchAvailable)
            setButtonSize(2.0f)
            setPadding(0.5f)

            setSortIndex(10)

            this@ChromiumScene.addControl(this)
        }

        chromiumControl.apply {
            setClickable(true)
            setForcedFocus(true)
            isVisible = true
            setAutoClick(false)

            this@ChromiumScene.addControl(this)
        }

        streamsFragment.apply {
            setSortIndex(11)

            this@ChromiumScene.addControl(this)
        }
    }

    // Action ids: 0 back, 1 search, 2 tutorial, 3 skybox, 4 platform switch
    override fun getActions(): ArrayList<ActionItem> {
        // Each action keeps a fixed id whether or not the others are present, which lets
        // onActionClicked map ids without lookups.
        val actions = ArrayList<ActionItem>()

        if (isBackActionAvailable) {
            actions
                .add(
                    ActionItem(
                        0,
                        R.drawable.back_normal,
                        R.drawable.back_pressed,
                        getString(R.string.actionbar_back)
                    )
                )
        }
        if (isSearchAvailable) {
            actions
                .add(
                    ActionItem(
                        1,
                        R.drawable.search_normal,
                        R.drawable.search_pressed,
                        getString(R.string.actionbar_search)
                    )
                )
        }
        if (isTutorialAvailable) {
            actions
                .add(
                    ActionItem(
                        2,
                        R.drawable.tutorial_icon_normal,
                        R.drawable.tutorial_icon_pressed,
                        getString(R.string.actionbar_tutorial)
                    )
                )
        }
        if (isChooseSkyboxAvailable) {
            actions
                .add(
                    ActionItem(
                        3,
                        R.drawable.scene_normal,
                        R.drawable.scene_pressed,
                        getString(R.string.actionbar_scene)
                    )
                )
        }
        if (isChoosePlatformAvailable) {
            // The platform action offers the opposite platform: the desktop icon while on mobile,
            // and the mobile icon otherwise.
            if (isMobilePlatform) {
                actions
                    .add(
                        ActionItem(
                            4,
                            R.drawable.desktop_normal,
                            R.drawable.desktop_pressed,
                            getString(R.string.actionbar_desktop_platform)
                        )
                    )
            } else {
                actions
                    .add(
                        ActionItem(
                            4,
                            R.drawable.mobile_normal,
                            R.drawable.mobile_pressed,
                            getString(R.string.actionbar_mobile_platform)
                        )
                    )
            }
        }

        return actions
    }

    override fun onActionClicked(action: Int) {
        super.onActionClicked(action)
        when (action) {
            0 -> onBack()
            1 -> onSearchButtonClick()
            2 -> showTutorial()
            3 -> showDialogue(
                ChooseSkyboxScene(
                    sceneManager,
                    resourcesManager,
                    soundManager
                ), true
            )
            4 -> {
                // While started, the setter already rebuilds the actions, so the following call
                // rebuilds them a second time.
                isMobilePlatform = !isMobilePlatform
                updateActions()
            }
        }
    }

    override fun onUpdate(timeMs: Long) {
        super.onUpdate(timeMs)

        if (showInputScene) {
            // Cleared before the dialogue is built, so each request opens exactly one dialogue.
            // The initial text is the header title, which onUpdateUrl keeps equal to the current
            // URL.
            showInputScene = false

            val scene = SimpleInputSceneBuilder.getBuilder()
                .withSkybox()
                .withBackActionButton()
                .withInitText(headerFragment.titleText)
                .dismissOnFinish()
                .build(sceneManager, resourcesManager, soundManager, this)
            showDialogue(scene, true)
        }
        if (youtubeStreamTimeout > 0) {
            // Example: 1000 ms with 16 ms frames reaches 1000 − 63·16 = −8 on the 63rd frame. The
            // check fires once, because the value is then no longer above 0.
            youtubeStreamTimeout -= timeMs

            if (youtubeStreamTimeout <= 0) {
                chromiumControl.visibleUrl?.let {
                    checkKnownVideoHosts(it)
                }
            }
        }
    }

    /**
     * Returns true whenever the tutorial is unavailable. Otherwise the first call returns the
     * stored flag (false if it was never set), and later calls return true.
     */
    override fun isTutorialShown(): Boolean {
        var result = true
        if (isTutorialAvailable) {
            if (!tutorialShown) {
                tutorialShown = true
                result = resourcesManager.getProperty(TAG_TUTORIAL, false)
            }
        }
        return result
    }

    /**
     * Returns null when the tutorial is unavailable; the tag lets the stored flag key match the
     * scene.
     */
    override fun getTutorial(): Scene? {
        var tutorial: Scene? = null

        if (isTutorialAvailable) {
            tutorial = BrowserTutorialScene(sceneManager, resourcesManager, soundManager)
            tutorial.tag = TAG_TUTORIAL
        }

        return tutorial
    }

    override fun onUpdateUrl(url: String) {
        this.url = url
        headerFragment.titleText = url
    }

    override fun onLoadProgressChanged(progress: Double) {
        headerFragment.setLoadingProgress(progress)
    }

    override fun onFullscreenChanged(enterFullscreen: Boolean) {

    }

    override fun onLoadingChanged(loading: Boolean) {
        headerFragment.setLoading(loading)
        // Starting a load cancels any pending host check, and finishing a load arms a new one.
        youtubeStreamTimeout = if (loading) 0 else YOUTUBE_STREAM_TIMEOUT
    }

    override fun dismissDialogue() {
        // Only a dialogue opened from a page field resets focus; the flag is cleared so that later
        // dialogues leave focus alone.
        if (needResetFocus) {
            chromiumControl.resetNodeFocus()
            needResetFocus = false
        }

        super.dismissDialogue()
    }

    override fun onEnableUiControlChanged(controlId: Int, enabled: Boolean) {
        HLog.d(
            TAG,
            "onEnableUiControlChanged($controlId, $enabled)"
        )
        // 0 is the back button, 1 the forward button
        when (controlId) {
            0 -> headerFragment.setBackButtonEnabled(
                enabled
            )
            1 -> headerFragment.setForwardButtonEnabled(
                enabled
            )
        }
    }

    override fun onBackButtonClick() {
        chromiumControl.back()
    }

    override fun onForwardButtonClick() {
        chromiumControl.forward()
    }

    override fun onRefreshButtonClick() {
        chromiumControl.reload()
    }

    override fun onBookmarkButtonClick(state: Boolean) {

    }

    override fun onHomeButtonClick() {
        loadUrl(HOME_URL, false)
    }

    override fun onSearchButtonClick() {
        isSearchInput = true
        showInputScene = true
    }

    override fun onEditableFieldFocused() {
        isSearchInput = false
        showInputScene = true
        // Marks that focus must be reset when the dialogue closes, since the text goes back into
        // the page.
        needResetFocus = true
    }

    /**
     * isSearchInput picks the meaning of the text. From the search button it becomes a search URL, and
     * blank text is ignored. From a focused page field it is pasted as plain text.
     */
    override fun onInputFinish(text: String?) {
        if (isSearchInput) {
            if (!text.isNullOrBlank()) {
                chromiumControl.loadUrl("${searchProvider}${Uri.encode(text)}", false)
            }
        } else {
            chromiumControl.pasteAsPlainText(text)
        }

        // Both flags are reset, so the next dialogue only runs a search if the search button sets
        // isSearchInput again.
        isSearchInput = false
        needResetFocus = false
    }

    /**
     * Changing the pixel size of the web view re-runs the layout, because the scene's aspect
     * depends on it.
     */
    fun setWebviewSize(width: Int, height: Int) {
        chromiumControl.webviewWidth = width
        chromiumControl.webviewHeight = height

        updateSize()
    }

    /**
     * Records the URL before loading, so url is correct even before the page reports it.
     */
    @JvmOverloads
    fun loadUrl(url: String, clearHistory: Boolean = false) {
        this.url = url
        chromiumControl.loadUrl(url, clearHistory)
    }

    /**
     * The page takes the height left under the toolbar and a width matching the web view's aspect,
     * widened to minWidth if needed. Example with minHeight 17 and toolbar 3: at 1920×720, width =
     * 14·1920/720 ≈ 37.3 and the height stays 14. At 1280×720, width ≈ 24.9, which is below 30, so
     * width = 30 and height = max(30·720/1280, 14) = 16.875.
     */
    private fun updateSize() {
        var height = minHeight - TOOLBAR_HEIGHT

        var width = height * chromiumControl.webviewWidth / chromiumControl.webviewHeight
        if (width < minWidth) {
            width = minWidth
            height =
                maxOf(
                    width * chromiumControl.webviewHeight / chromiumControl.webviewWidth,
                    minHeight - TOOLBAR_HEIGHT
                )
        }

        setWidth(width)
        setHeight(height + TOOLBAR_HEIGHT)

        // The header sits at the scene's top edge and the page starts at the header's bottom. The
        // streams list is 10 wide, as tall as the page, placed at the page's right edge and turned
        // 35° around Y.
        ControlsBuilder
            .setBaseProperties(
                headerFragment,
                0f, -getHeight() / 2, 0f,
                0.5f, 0f,
                width, TOOLBAR_HEIGHT
            )
        ControlsBuilder
            .setBaseProperties(
                chromiumControl,
                0f, headerFragment.bottom, 0f,
                0.5f, 0f,
                width, height
            )

        ControlsBuilder
            .setBaseProperties(
                streamsFragment,
                chromiumControl.right, chromiumControl.top, 0f,
                0f, 0f,
                10f, chromiumControl.height
            )
        streamsFragment.postRotateY = 35f
    }

    /**
     * Only URLs whose scheme id has a type listed in knownVideoHosts are added. The entry uses the
     * page title, or the URL if there is no title, and addOrReplace updates an existing entry for
     * the same URL.
     */
    private fun checkKnownVideoHosts(url: String) {
        if (knownVideoHosts.isNotEmpty()) {
            SocialResources.fetchSchemeIdFromUrl(url)?.let { schemeId ->
                if (knownVideoHosts.contains(SocialResources.getType(schemeId))) {
                    streamsFragment.addOrReplace(url, chromiumControl.title ?: url, schemeId)
                }
            }
        }
    }
}
