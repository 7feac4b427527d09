/*
 * Shows a web page inside a 3D scene. An off-screen WebView draws into the SurfaceTexture of a
 * display control, with a header toolbar above it and a streams panel beside it. onCreate
 * registers on the event bus and posts a request to add the webview. The webview arrives later
 * through ViewResultEvent, where it is sized, given its listeners and surface, and loads the
 * current url. Chrome-client callbacks and input requests only set fields, which onUpdate later
 * turns into dialogue scenes. Webview calls are posted to the webview's own thread.
 */
package com.bravebex.browser.scenes

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.net.Uri
import android.text.TextUtils
import android.view.Surface
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.bravebex.BravebexContext
import com.bravebex.VideoConstants
import com.bravebex.browser.fragments.BrowserHeaderFragment
import com.bravebex.browser.fragments.StreamsFragment
import com.bravebex.common.components.Ray
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.PlayerDisplayControl
import com.bravebex.common.events.BrowserResultEvent
import com.bravebex.common.events.JSAlertEvent
import com.bravebex.common.events.JSConfirmEvent
import com.bravebex.common.events.ViewEvent
import com.bravebex.common.events.ViewResultEvent
import com.bravebex.common.framework.ActionsScene
import com.bravebex.common.framework.AlertDialogueScene
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.Scene
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.framework.TouchInfo
import com.bravebex.common.framework.gestures.TouchpadGestureDetector
import com.bravebex.common.framework.gestures.TouchpadScrollDetector
import com.bravebex.common.scenes.SimpleInputSceneBuilder
import com.bravebex.common.utils.HLog
import com.bravebex.common.widget.CustomWebView
import com.bravebex.remote.scenes.VideoPlayerScene
import com.bravebex.remote.services.data.RemoteVideoItemDescription
import de.greenrobot.event.EventBus
import `in`.bravebex.browser.R
import `in`.bravebex.social.data.SocialResources
import org.chromium.content_shell.ShellChangesListener
import java.util.ArrayList
import kotlin.math.abs

/**
 * Implements the input-finish, shell-change and header-button callbacks, so the scene can register
 * itself as the listener for each of them.
 */
open class BrowserScene : ActionsScene, SimpleInputSceneBuilder.InputFinishListener, ShellChangesListener,
        BrowserHeaderFragment.HeaderButtonsListener {

    private val eventBus: EventBus

    protected var webview: CustomWebView? = null

    /**
     * Lazy, so the fragments are built on first access, which is createUI during onCreate.
     */
    protected val headerFragment: BrowserHeaderFragment by lazy { BrowserHeaderFragment(sceneManager, resourcesManager, soundManager) }

    protected val streamsFragment: StreamsFragment by lazy { StreamsFragment(sceneManager, resourcesManager, soundManager) }

    protected val display: PlayerDisplayControl by lazy { PlayerDisplayControl() }

    /**
     * Pending JS dialog requests, written by the chrome client and turned into dialogues by the
     * next onUpdate, which then clears them. Each holds at most one request.
     */
    private var mJSAlertEvent: JSAlertEvent? = null
    private var mJSConfirmEvent: JSConfirmEvent? = null

    /**
     * Installed on the webview when it arrives. setBrowserListener swaps it and reapplies it to a
     * webview that is already present.
     */
    private var browserListener: BrowserClient = BrowserClient()

    var isTutorialAvailable = true

    var isBackActionAvailable = true

    /**
     * Forwards to the header only on a real change. getActions also reads it, but this setter does
     * not rebuild the actions.
     */
    var isSearchAvailable: Boolean = true
        set(value) {
            if (field != value) {
                field = value

                headerFragment.setSearchAvailable(value)
            }
        }

    var isNavigationAvailable: Boolean = true
        set(value) {
            field = value

            headerFragment.setNavigationAvailable(value)
        }

    var isBookmarksAvailable: Boolean = false
        set(value) {
            field = value

            headerFragment.setBookmarksAvailable(value)
        }

    var isHomeAvailable: Boolean = false
        set(value) {
            field = value

            headerFragment.setHomeAvailable(value)
        }

    var isChooseSkyboxAvailable = true

    /**
     * A change rebuilds the action bar, so the platform action from getActions appears or
     * disappears.
     */
    var isChoosePlatformAvailable = true
        set(value) {
            if (field != value) {
                field = value

                updateActions()
            }
        }

    /**
     * Minimum panel size, toolbar included, in the same units as width and height. updateSize
     * reads it.
     */
    private val minWidth = 30f
    private val minHeight = 17f

    private val scrollDetector = TouchpadScrollDetector(1f)

    /**
     * Chooses what onInputFinish does with typed text: true runs a search, false fills the focused
     * page field.
     */
    private var isSearchInput = true

    /**
     * Toggled by action 4. updatePlatform uses it to pick the user agent and initial scale, and
     * getActions uses it to pick the icon for action 4.
     */
    private var mobilePlatform = false

    /**
     * Request flag that the next onUpdate turns into the input dialogue. Setting a flag, not
     * opening a dialogue, lets callers on any thread ask for input.
     */
    private var showInputScene = false

    /**
     * Currently loaded url, the home page at start
     */
    var url = HOME_URL
        /**
         * Changed only by loadUrl and by BrowserClient.onPageStarted. It is loaded when the
         * webview arrives and prefills the input dialogue.
         */
        private set

    /**
     * The typed query is URI-encoded and appended to this prefix.
     */
    var searchProvider = "http://www.google.com/search?q="

    private var surfaceTexture: SurfaceTexture? = null

    /**
     * Pixel size of the webview and of the surface buffer. onCreate and the ViewResultEvent
     * handler read these values, so setWebviewSize only has an effect before those run.
     */
    private var webviewWidth = 1024
    private var webviewHeight = 768

    /**
     * Makes isTutorialShown read the stored property at most once per scene instance.
     */
    private var tutorialShown = false

    /**
     * Set by loadUrl(url, true). onPageFinished consumes it, so history is cleared only after the
     * new page has finished loading.
     */
    private var pendingClearHistory = false

    constructor(bravebexContext: BravebexContext) : this(bravebexContext.sceneManager, bravebexContext.resourcesManager, bravebexContext.soundManager, bravebexContext.eventBus)

    /**
     * JvmOverloads gives Java callers a three-argument overload that uses the default EventBus.
     */
    @JvmOverloads
    constructor(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager, eventBus: EventBus = EventBus.getDefault())
    : super(sceneManager, resourcesManager, soundManager) {
        this.eventBus = eventBus
    }

    fun setBrowserListener(listener: BrowserClient) {
        this.browserListener = listener

        webview?.setWebViewListener(browserListener)
    }

    /**
     * Order matters here. createUI adds the display before its surfaceTexture is read. The buffer
     * is sized to the webview's pixel size so the page maps onto the texture 1:1. Registration
     * comes before the ADD_WEBVIEW post, so the ViewResultEvent reply cannot be missed.
     * registerSticky also delivers sticky events that were posted earlier.
     */
    override fun onCreate() {
        super.onCreate()

        setRangeY((3 * Math.PI / 4).toFloat())
        isDisableFocusWithoutCursor = false

        createUI()

        surfaceTexture = display.surfaceTexture

        surfaceTexture?.setDefaultBufferSize(webviewWidth, webviewHeight)

        if (!eventBus.isRegistered(this)) {
            eventBus.registerSticky(this)
        }

        eventBus.post(ViewEvent(ViewEvent.COMMAND_ADD_WEBVIEW, WEBVIEW_TAG))

        updateSize()

        scrollDetector.setScrollListener(touchpadScrollListener)

        // Opens a 2D player for a clicked stream. Without a schemeId, a scheme id is made from the
        // url's hashCode as decimal text and the url is played directly. With a schemeId, the
        // player gets only the description.
        streamsFragment.listener = object : StreamsFragment.StreamClickListener {
            override fun onStreamClicked(url: String, title: String, schemeId: String?) {
                val scene = VideoPlayerScene(sceneManager, resourcesManager, soundManager)
                scene.mode = VideoConstants.MODE_VIDEO_2D

                if (schemeId.isNullOrEmpty()) {
                    val item = RemoteVideoItemDescription()
                    item.schemeId = SocialResources.encodeResource(SocialResources.TYPE_UNKNOWN, url.hashCode().toString())
                    item.title = title

                    scene.videoDescription = item

                    show(scene)

                    scene.playUrl(url, null)
                } else {
                    val item = RemoteVideoItemDescription()
                    item.schemeId = schemeId
                    item.title = title

                    scene.videoDescription = item

                    show(scene)
                }
            }
        }
    }

    private fun createUI() {
        headerFragment.setHeaderButtonsListener(this)
        headerFragment.setNavigationAvailable(isNavigationAvailable)
        headerFragment.setBookmarksAvailable(isBookmarksAvailable)
        headerFragment.setSearchAvailable(isSearchAvailable)
        headerFragment.setButtonSize(2.0f)
        headerFragment.setPadding(.5f)
        headerFragment.setSortIndex(10)

        addControl(headerFragment)

        display.isClickable = true
        display.setAutoClick(false)
        display.setForcedFocus(true)
        display.isVisible = true

        addControl(display)

        streamsFragment.setSortIndex(11)
        addControl(streamsFragment)
    }

    /**
     * Fits the panel to the webview's aspect ratio. Example with 1024x768 and a toolbar of 3: h =
     * 17 - 3 = 14 and w = 1024*14/768 ≈ 18.7. That is below 30, so w = 30 and h = max(768*30/1024
     * = 22.5, 14) = 22.5, giving a 30x25.5 panel. A 1920x768 webview gives w = 35 and h = 14.
     */
    private fun updateSize() {
        var w: Float
        var h = minHeight - TOOLBAR_HEIGHT
        w = webviewWidth * h / webviewHeight

        if (w < minWidth) {
            w = minWidth
            h = Math.max(webviewHeight * w / webviewWidth, minHeight - TOOLBAR_HEIGHT)
        }

        width = w
        height = TOOLBAR_HEIGHT + h

        // The header is placed first because the display and the streams panel are positioned at
        // headerFragment.bottom. The streams panel starts at x = w/2 and is turned 35 degrees
        // about Y.
        ControlsBuilder.setBaseProperties(headerFragment, 0f, -height / 2, 0f, 0.5f, 0f, w, TOOLBAR_HEIGHT)
        ControlsBuilder.setBaseProperties(display, 0f, headerFragment.bottom, 0f, 0.5f, 0f, w, h)
        ControlsBuilder.setBaseProperties(streamsFragment, w / 2, headerFragment.bottom, 0f, 0f, 0f, 10f, h)

        streamsFragment.setPostRotateY(35f)
    }

    /**
     * Called by EventBus on the main thread. RESULT_INPUT_OPEN switches the input to field typing
     * and asks onUpdate to open the input dialogue.
     */
    fun onEventMainThread(event: BrowserResultEvent) {
        try {
            when (event.command) {
                BrowserResultEvent.RESULT_INPUT_OPEN -> {
                    isSearchInput = false
                    showInputScene = true
                }
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
        }
    }

    /**
     * Reply to the ADD_WEBVIEW and FIND_BY_TAG posts. It reacts only to this scene's tag.
     * Visibility follows isStarted because the reply can arrive while the scene is stopped. The
     * Surface wraps the display's texture so that the webview draws into it. updatePlatform then
     * applies the user agent and scale, and reloads.
     */
    open fun onEventMainThread(event: ViewResultEvent) {
        if (WEBVIEW_TAG == event.mTag && event.mView is CustomWebView) {
            webview = event.mView as CustomWebView
            try {
                webview?.let {
                    it.setSize(webviewWidth, webviewHeight)
                    it.setWebViewListener(browserListener)
                    it.setWebChromeClient(createChromeClient())
                    it.visibility = if (isStarted) View.VISIBLE else View.GONE
                    it.setSurface(Surface(surfaceTexture))

                    if (!TextUtils.isEmpty(url)) {
                        it.loadUrl(url)
                    }

                    headerFragment.setTitleText(it.url)

                    updatePlatform()
                }
            } catch (ex: Exception) {
                HLog.e(TAG, ex)
            }
        }
    }

    /**
     * Returning true from onJsAlert and onJsConfirm tells the WebView that the app shows the
     * dialog itself. The JsResult must then be confirmed or cancelled by the dialogue that
     * onUpdate builds.
     */
    private fun createChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                mJSAlertEvent = JSAlertEvent(url, message, result)
                return true
            }

            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                mJSConfirmEvent = JSConfirmEvent(url, message, result)
                return true
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // WebChromeClient reports progress as 0 to 100 and the header takes 0 to 1, so 45
                // becomes 0.45.
                onLoadProgressChanged(newProgress / 100.0)
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)

                // Posted so that view.url is read on the view's thread. A null url skips the
                // check.
                view.post {
                    checkYoutube(view.url ?: return@post, title)
                }
            }
        }
    }

    /**
     * Unregisters first so that no more webview events arrive, then asks for the tagged webview to
     * be removed.
     */
    override fun onDestroy() {
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this)
        }

        eventBus.post(ViewEvent(ViewEvent.COMMAND_REMOVE, WEBVIEW_TAG))

        super.onDestroy()
    }

    /**
     * Projects the ray onto the display and passes the cursor to the webview even on a miss. A z
     * of -1.0 is treated as a miss. On a hit the scene cursor is hidden and the display becomes
     * the focus. With an open dialogue, or no webview, the base lookup is used.
     */
    override fun getFocusedItem(ray: Ray): Control? {
        try {
            if (isStarted) {
                if (viewCache != null && webview != null && display.isVisible && !hasCurrentDialogue()) {
                    val cursor = display.getCursorPosition(viewCache, ray)
                    webview?.setCursor(cursor)
                    if (cursor.z != -1.0) {
                        isCursorVisible = false
                        return display
                    }
                }
            }

            isCursorVisible = true
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
        }

        return super.getFocusedItem(ray)
    }

    /**
     * Runs each frame and turns pending flags into dialogue scenes. The input dialogue is
     * prefilled with the current url and reports back through onInputFinish, since this scene is
     * its listener.
     */
    override fun onUpdate(timeMs: Long) {
        super.onUpdate(timeMs)

        if (showInputScene) {
            showInputScene = false

            val inputScene = SimpleInputSceneBuilder.getBuilder()
                    .withSkybox()
                    .withBackActionButton()
                    .withInitText(url)
                    .dismissOnFinish()
                    .build(sceneManager, resourcesManager, soundManager, this)

            showDialogue(inputScene, true)
        }

        mJSAlertEvent?.let {
            val scene = AlertDialogueScene(sceneManager, resourcesManager, soundManager)
            scene.setConfirmation(false)
            scene.setTitle(it.url)
            scene.setMessage(it.message)

            val fResult = it.result

            // Forwards the dialogue's answer to the WebView's JsResult, which unblocks the page
            // script.
            scene.setResultListener(object : AlertDialogueScene.OnAlertResultListener {
                override fun confirm() {
                    fResult.confirm()
                }

                override fun cancel() {
                    fResult.cancel()
                }
            })

            showDialogue(scene, false)

            // Cleared after the dialogue is shown, so each alert produces exactly one dialogue.
            mJSAlertEvent = null
        }

        mJSConfirmEvent?.let {
            val scene = AlertDialogueScene(sceneManager, resourcesManager, soundManager)
            scene.setConfirmation(true)
            scene.setTitle(it.url)
            scene.setMessage(it.message)

            val fResult = it.result

            scene.setResultListener(object : AlertDialogueScene.OnAlertResultListener {
                override fun confirm() {
                    fResult.confirm()
                }

                override fun cancel() {
                    fResult.cancel()
                }
            })

            showDialogue(scene, false)

            mJSConfirmEvent = null
        }
    }

    /**
     * FIND_BY_TAG makes an existing webview arrive again through ViewResultEvent, which now sets
     * it visible because isStarted is true.
     */
    override fun onStart() {
        super.onStart()

        sceneManager.setFindFocusTimeout(0)
        sceneManager.setSkybox(resourcesManager.currentSkybox)

        eventBus.post(ViewEvent(ViewEvent.COMMAND_FIND_BY_TAG, WEBVIEW_TAG))
    }

    /**
     * Hides the webview on its own thread. Re-showing happens through onStart's FIND_BY_TAG.
     */
    override fun onStop() {
        try {
            webview?.let { view ->
                view.post {
                    try {
                        view.visibility = View.GONE
                    } catch (ex: Exception) {
                        HLog.e(TAG, ex)
                    }
                }
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
        }

        super.onStop()
    }

    /**
     * Action ids are fixed and match onActionClicked. Hidden items leave gaps, so with search off
     * the list holds ids 0, 2, 3 and 4. Action 4 shows an icon for the platform now in use.
     */
    override fun getActions(): ArrayList<ActionsScene.ActionItem> {
        val result = ArrayList<ActionsScene.ActionItem>()

        if (isBackActionAvailable) {
            result.add(ActionsScene.ActionItem(0, R.drawable.back_normal, R.drawable.back_pressed,
                    getString(R.string.actionbar_back)))
        }

        if (isSearchAvailable) {
            result.add(ActionsScene.ActionItem(1, R.drawable.search_normal, R.drawable.search_pressed,
                    getString(R.string.actionbar_search)))
        }

        if (isTutorialAvailable) {
            result.add(ActionsScene.ActionItem(2, R.drawable.tutorial_icon_normal, R.drawable.tutorial_icon_pressed,
                    getString(R.string.actionbar_tutorial)))
        }

        if (isChooseSkyboxAvailable) {
            result.add(ActionsScene.ActionItem(3, R.drawable.scene_normal, R.drawable.scene_pressed,
                    getString(R.string.actionbar_scene)))
        }

        if (isChoosePlatformAvailable) {
            if (mobilePlatform) {
                result.add(ActionsScene.ActionItem(4, R.drawable.mobile_normal, R.drawable.mobile_pressed,
                        getString(R.string.actionbar_mobile_platform)))
            } else {
                result.add(ActionsScene.ActionItem(4, R.drawable.desktop_normal, R.drawable.desktop_pressed,
                        getString(R.string.actionbar_desktop_platform)))
            }
        }

        return result
    }

    override fun onActionClicked(action: Int) {
        super.onActionClicked(action)

        when (action) {
            0 -> onBack()
            1 -> onSearchButtonClick()
            2 -> showTutorial()
            3 -> showDialogue(ChooseSkyboxScene(sceneManager, resourcesManager, soundManager), true)
            4 -> {
                // Flips the platform. The posted updatePlatform resets the agent, reloads the page
                // and rebuilds the actions so the icon swaps.
                mobilePlatform = !mobilePlatform

                webview?.post { updatePlatform() }
            }
        }
    }

    /**
     * A gesture that began on the display is sent to the scroll detector for its whole length,
     * even if it moves off the display.
     */
    override fun onTouchEvent(touchInfo: TouchInfo, target: Control?): Boolean {
        return if (touchInfo.initialControl === display) {
            scrollDetector.onTouchEvent(touchInfo, target)
        } else {
            super.onTouchEvent(touchInfo, target)
        }
    }

    /**
     * A click on the display is passed to the webview and consumed. Other items, or no webview,
     * fall through to the base handling.
     */
    override fun onClick(clickedItem: Control?): Boolean {
        try {
            webview?.let {
                HLog.d(TAG, "onClick: $clickedItem")
                if (display === clickedItem) {
                    webview?.click()
                    return true
                }
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
        }

        return super.onClick(clickedItem)
    }

    override fun onInputFinish(text: String) {
        HLog.d(TAG, "onKeyboardTextChanged: $text")

        webview?.let {
            it.post {
                // isSearchInput chooses the target. After the search button the text is appended to
                // searchProvider and loaded as a search. After an editable page field gains focus,
                // or after BrowserResultEvent command 2, the text is typed into the focused field.
                // Empty input does nothing.
                if (!TextUtils.isEmpty(text)) {
                    if (isSearchInput) {
                        try {
                            it.loadUrl(searchProvider + Uri.encode(text))
                        } catch (ex: Exception) {
                            HLog.e(TAG, ex)
                        }
                    } else {
                        it.setTextForFocused(text)
                    }
                }
            }
        }

        // Runs at once, not inside the post, so it comes before the text is applied.
        updateActions()
    }

    /**
     * Returns true when the tutorial is off or was already asked about on this instance. The first
     * call marks it as asked and returns the stored property, which defaults to false.
     */
    override fun isTutorialShown(): Boolean {
        return if (!isTutorialAvailable || tutorialShown) {
            true
        } else {
            tutorialShown = true

            resourcesManager.getProperty(TAG_TUTORIAL, false)
        }
    }

    override fun getTutorial(): Scene? {
        return if (isTutorialAvailable) {
            BrowserTutorialScene(sceneManager, resourcesManager, soundManager).apply {
                // Tagged with the same key that isTutorialShown reads as a property.
                setTag(TAG_TUTORIAL)
            }
        } else {
            null
        }
    }

    fun setWebviewSize(width: Int, height: Int) {
        webviewWidth = width
        webviewHeight = height
    }

    /**
     * url is stored at once, so a webview that arrives later loads it. With no webview present,
     * the clearHistory request is dropped. Otherwise the page loads on the webview's thread and
     * the header refreshes.
     */
    @JvmOverloads
    fun loadUrl(url: String, clearHistory: Boolean = false) {
        this.url = url

        webview?.let {
            it.post {
                try {
                    it.loadUrl(url)
                    updateUI(url)

                    if (clearHistory) {
                        pendingClearHistory = true
                    }
                } catch (ex: Exception) {
                    HLog.e(TAG, ex)
                }
            }
        }
    }

    /**
     * Guarded by canGoBack, so an empty history does nothing. Callers post it to the webview's
     * thread.
     */
    private fun goBack() {
        try {
            webview?.let {
                if (it.canGoBack()) {
                    it.goBack()
                }
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
        }
    }

    override fun onBackButtonClick() {
        webview?.post { goBack() }
    }

    override fun onForwardButtonClick() {
        webview?.let { view ->
            view.post {
                try {
                    if (view.canGoForward()) {
                        view.goForward()
                    }
                } catch (ex: Exception) {
                    HLog.e(TAG, ex)
                }
            }
        }
    }

    override fun onRefreshButtonClick() {
        webview?.let { view ->
            view.post {
                try {
                    view.reload()
                } catch (ex: Exception) {
                    HLog.e(TAG, ex)
                }
            }
        }
    }

    override fun onBookmarkButtonClick(state: Boolean) {

    }

    /**
     * Loads the home page without clearing history.
     */
    override fun onHomeButtonClick() {
        loadUrl(HOME_URL)
    }

    override fun onSearchButtonClick() {
        isSearchInput = true
        showInputScene = true
    }

    override fun onUpdateUrl(url: String) {
        headerFragment.setTitleText(url)
    }

    override fun onLoadProgressChanged(progress: Double) {
        headerFragment.setLoadingProgress(progress)
    }

    override fun onFullscreenChanged(enterFullscreen: Boolean) {

    }

    override fun onLoadingChanged(loading: Boolean) {
        headerFragment.setLoading(loading)
    }

    /**
     * Id 0 is the back button and id 1 is the forward button; other ids are ignored. updateUI uses
     * the same ids.
     */
    override fun onEnableUiControlChanged(controlId: Int, enabled: Boolean) {
        when (controlId) {
            0 -> headerFragment.setBackButtonEnabled(enabled)
            1 -> headerFragment.setForwardButtonEnabled(enabled)
            else -> {
            }
        }
    }

    override fun onEditableFieldFocused() {
        isSearchInput = false
        showInputScene = true
    }

    /**
     * A null url leaves the title as it is while still refreshing the back and forward enabled
     * states.
     */
    internal fun updateUI(url: String?) {
        url?.let { onUpdateUrl(it) }

        webview?.let {
            onEnableUiControlChanged(0, it.canGoBack())
            onEnableUiControlChanged(1, it.canGoForward())
        }
    }

    /**
     * setInitialScale takes a percentage, so the values are 180% for mobile and 120% for desktop.
     * The reload fetches the page again with the new user agent.
     */
    private fun updatePlatform() {
        webview?.let {
            val settings = it.settings

            settings?.userAgentString = if (mobilePlatform) MOBILE_USER_AGENT else DECKTOP_USER_AGENT

            it.setInitialScale(if (mobilePlatform) MOBILE_SCALE else DECKTOP_SCALE)

            it.reload()

            updateActions()
        }
    }

    internal fun checkYoutube(url: String, title: String) {
        try {
            val uri = Uri.parse(url)

            val host = uri.host

            if (host != null && (host == YOUTUBE_HOST || host.endsWith(YOUTUBE_PART_HOST))) {
                val youtubeId = uri.getQueryParameter("v")
                if (youtubeId != null) {
                    HLog.d(TAG, "checkYoutube: " + uri.host + " id: " + youtubeId)

                    streamsFragment.addOrReplace(url, title,
                            SocialResources.encodeResource(SocialResources.TYPE_YOUTUBE, youtubeId))
                }
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
        }

    }

    /**
     * The getter builds a new listener on each access. onCreate reads it once.
     */
    private val touchpadScrollListener: TouchpadScrollDetector.TouchpadScrollListener
        get() = object : TouchpadScrollDetector.TouchpadScrollListener {
            // Dead zone. A progress within ±0.1 gives 0. Past it the dead zone is subtracted, so
            // 0.35 becomes 0.25 and -0.3 becomes -0.2. The first movement past the dead zone turns
            // off cursor scrolling, and cancel turns it back on.
            private val firstStep = 0.1f

            private fun getOffsetPart(progress: Float): Float {
                var result = 0f
                val webview = webview
                if (webview != null && abs(progress) > firstStep) {
                    if (webview.isScrollByCursorAvailable) {
                        webview.isScrollByCursorAvailable = false
                    }
                    result = if (progress > 0) {
                        progress - firstStep
                    } else {
                        progress + firstStep
                    }
                }

                return result
            }

            override fun onVerticalScroll(progress: Float): Boolean {
                val offsetPart = getOffsetPart(progress)

                if (abs(offsetPart) > TouchpadGestureDetector.EPS) {
                    HLog.d("onVerticalScroll. progress = $progress")

                    // offsetPart is nonzero only when getOffsetPart saw a non-null webview. The
                    // result is scaled to pixels, so 0.25 of 768 scrolls 192.
                    webview!!.verticalScroll((offsetPart * webviewHeight).toInt())
                }

                return true
            }

            override fun onHorizontalScroll(progress: Float): Boolean {
                val offsetPart = getOffsetPart(progress)

                if (abs(offsetPart) > TouchpadGestureDetector.EPS) {
                    HLog.d("onHorizontalScroll. offset = $offsetPart")

                    webview!!.horizontalScroll((offsetPart * webviewWidth).toInt())
                }

                return true
            }

            override fun cancel(x: Float, y: Float): Boolean {
                webview?.isScrollByCursorAvailable = true
                return true
            }
        }

    /**
     * Open and inner, so subclasses can extend it while still reaching the scene's state.
     */
    open inner class BrowserClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            onLoadingChanged(true)

            updateUI(url)

            if (url != null) {
                // Recording the url here keeps url current for the input dialogue and for
                // reloading when the webview arrives again.
                this@BrowserScene.url = url
            }
        }

        /**
         * Every navigation is loaded again in the same view and reported as handled.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null) view?.loadUrl(url)

            return true
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)

            onLoadingChanged(false)

            // History is cleared before updateUI so that the back button reflects the cleared
            // history.
            if (pendingClearHistory) {
                pendingClearHistory = false
                view.clearHistory()
            }

            updateUI(null)
        }
    }

    companion object {
        private val TAG = BrowserScene::class.java.simpleName
        /**
         * Used both as the tutorial scene's tag and as the property key read by isTutorialShown.
         */
        private val TAG_TUTORIAL = "tutorial_browser"
        /**
         * Identifies this scene's webview in ViewEvent posts and ViewResultEvent replies.
         */
        private val WEBVIEW_TAG = "webview_tag"

        private val HOME_URL = "http://browser-home.example"

        private val MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; Android 7.0; SM-G955F Build/NRD90M; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/60.0.3112.97 Mobile Safari/537.36"

        private val DECKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/60.0.3112.78 Chrome/60.0.3112.78 Safari/537.36"

        private val MOBILE_SCALE = 180
        private val DECKTOP_SCALE = 120

        /**
         * Height of the header in panel units, used by updateSize.
         */
        private val TOOLBAR_HEIGHT = 3f

        private val YOUTUBE_HOST = "youtube.com"
        /**
         * The leading dot limits the endsWith test to subdomains, so a host such as notyoutube.com
         * does not match.
         */
        private val YOUTUBE_PART_HOST = ".youtube.com"
    }
}
