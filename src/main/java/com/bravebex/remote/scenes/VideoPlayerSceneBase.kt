/*
 * Plays a remote video inside a VR scene. It asks over the event bus for the video's stream list,
 * picks a stream by width, requests a signed URL when that stream has none, and hands the URL to
 * the player control. Player callbacks only set playbackState, updatePending or ended; onUpdate
 * runs every frame and applies them to the loading text and the controls fragment. The video mode
 * (flat, 3D, 180/270/360 variants) and the lock mode (theater, HUD, lock, normal) together set the
 * rotation ranges, the locked flag, the skybox and whether the camera runs, through
 * applyModeSettings, applyLockMode, updateRange and updateSkybox. Replies are accepted only when
 * their requestId matches the current one, so stopVideo and onDestroy set it to -1 to drop late
 * replies.
 */
package com.bravebex.remote.scenes

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.DisplayMetrics

import com.bravebex.BasePlayerControlsFragment
import com.bravebex.PlayerControlsWithModesFragment
import com.bravebex.VideoConstants
import com.bravebex.common.components.SkyboxItem
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.OnControlFocus
import com.bravebex.common.controls.PlayerDisplayControl
import com.bravebex.common.controls.SkyboxControl
import com.bravebex.common.controls.TextboxControl
import com.bravebex.common.events.ActivityStatusEvent
import com.bravebex.common.events.CommonConfigurationEvent
import com.bravebex.common.framework.ActionsScene
import com.bravebex.common.framework.ControlsBuilder
import com.bravebex.common.framework.ParentProvider
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.Scene
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.framework.TouchInfo
import com.bravebex.common.framework.Utilities
import com.bravebex.common.framework.gestures.TouchpadCircularScrollDetector
import com.bravebex.common.framework.gestures.TouchpadGestureDetector
import com.bravebex.common.logging.IActionTracker
import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.remote.events.ApiRequestEvent
import com.bravebex.remote.events.RemoteVideoPlayerConfigurationEvent
import com.bravebex.remote.events.RemoteVideoStatusChangedEvent
import com.bravebex.remote.events.RemoteVideoStreamStatusChangedEvent
import com.bravebex.remote.fragments.CameraFragment
import com.bravebex.remote.fragments.ExoPlayerControl
import com.bravebex.remote.fragments.LockModeFragment
import com.bravebex.remote.services.data.RemoteResourceHelpers
import com.bravebex.remote.services.data.RemoteVideoConstants
import com.bravebex.remote.services.data.RemoteVideoItemDescription
import com.bravebex.remote.services.data.VideoItem
import com.bravebex.video.R
import com.bravebex.video.scenes.ModeSelectionScene
import com.google.android.exoplayer.TimeRange
import com.google.android.exoplayer.chunk.Format
import com.google.android.exoplayer.util.Util

import de.greenrobot.event.EventBus

import `in`.bravebex.media.exoplayer.ExoPlayerWrapper
import `in`.bravebex.social.data.SocialResources
import `in`.bravebex.social.events.SocialRequestEvent

/**
 * Scene base that the controls fragment and the lock mode fragment call back into through the
 * three listener interfaces. Subclasses can replace controlsFragment and override update,
 * onUpdateStream, updateVisible and the configuration handler.
 */
@Suppress("JavaDoc")
open class VideoPlayerSceneBase : ActionsScene, BasePlayerControlsFragment.IVolumeProvider, PlayerControlsWithModesFragment.OnPlayerControlsWitModesListener, LockModeFragment.onLockModeListener {
    companion object {
        private val logTag = VideoPlayerSceneBase::class.java.simpleName
        /**
         * Distance used while the scene is inactive, for example behind a dialogue. It is computed
         * on each read as 3 units beyond the default active distance.
         */
        val INACTIVE_SCENE_Z: Float
            get() = Constants.DEFAULT_SCENE_Z + 3f
        /**
         * Passed to the detector and also added, as the integer 12, to the scrolled distance on
         * each full scroll step. The 30 threshold is therefore reached on the third step, at 36.
         */
        const val TOUCHPAD_CIRCULAR_SCROLL_SECOND_ANGLE = 12f
    }

    /**
     * Created in the constructor and given its listener in onCreate. onTouchEvent feeds it every
     * touch before the superclass sees it.
     */
    private val circularScrollDetector: TouchpadCircularScrollDetector
    /**
     * Read from the superclass's sceneManager. Property initializers run after the superclass
     * constructor, so that value is already set.
     */
    protected val actionTracker: IActionTracker = sceneManager.actionTracker
    protected val eventBus: EventBus = EventBus.getDefault()
    /**
     * Raised by the player listener when playback ends. The next onUpdate rewinds, pauses, unlocks
     * and clears it, so that work happens in the frame loop rather than in the callback.
     */
    protected var ended: Boolean = false

    /**
     * A different non-negative value is stored and applied through applyModeSettings, which keeps
     * the current yaw. A repeated or negative value only recomputes ranges with
     * updateRange(false), which in spherical modes takes yaw from the current Euler angles. The
     * skybox is refreshed in both cases. For example, setting MODE_VIDEO_360 twice applies the
     * settings once and then only recomputes the ranges.
     */
    var mode: Int = 0
        set(value) {
            val isSame: Boolean = (mode == value)
            if (!isSame && value >= 0) {
                field = value
                applyModeSettings()
            } else {
                updateRange(false)
            }
            updateSkybox()
        }

    /**
     * Video description for viewing
     */
    var videoDescription: RemoteVideoItemDescription = RemoteVideoItemDescription()
        set(value) {
            // Routes the title through setTitle, which converts it from HTML and forwards it to
            // the controls fragment.
            field = value
            setTitle(value.title)
        }

    /**
     * The whole list is replaced by a video status reply, or by playUrl with a single item. Items
     * get their url and audioUrl filled in later by stream status replies.
     */
    protected var streamsList: MutableList<VideoItem> = mutableListOf()
    /**
     * -1 means no stream is selected. Every read checks the index against streamsList before using
     * it.
     */
    protected var streamIndex: Int = -1
    /**
     * Built at construction but added to the scene only in onCreate, after its state and info
     * listeners are attached.
     */
    protected var playerControl: ExoPlayerControl =  ExoPlayerControl(sceneManager, resourcesManager, soundManager,
                                resourcesManager.getContext())
    /**
     * Open so that a subclass can supply its own controls fragment. onCreate positions it and
     * wires it to this scene.
     */
    protected open var controlsFragment: PlayerControlsWithModesFragment =  PlayerControlsWithModesFragment(sceneManager, resourcesManager, soundManager)
    private var lockModeFragment: LockModeFragment =  LockModeFragment(sceneManager, resourcesManager, soundManager)
    private var cameraFragment: CameraFragment =  CameraFragment(sceneManager, resourcesManager, soundManager)
    /**
     * Shows the loading, error or buffering text chosen by update() from playbackState, and fades
     * out once the player is ready.
     */
    private val loadingText: TextboxControl

    private var playerName: String? = null
    /**
     * False when the QR controllers preference is on or the configuration reports no HUD. It is
     * pushed to the lock mode fragment in onCreate and on every configuration event.
     */
    private var hudAvailable = true

    // 0 - loading, 1 - ready, 2 - loading error, 100 - buffering
    private var playbackState: Int = 0
    /**
     * Starts as theater. onStart applies it through applyLockMode, which locks the view only when
     * the video is flat.
     */
    private var lockMode: LockModeFragment.LockMode = LockModeFragment.LockMode.THEATER_MODE
    /**
     * When true, updateRange zeroes or narrows the rotation ranges and hides the controls through
     * updateVisible(!locked). isCursorVisible also hides the cursor.
     */
    private var locked: Boolean = false
    private var title: String? = null
    private var controlsVisible: Boolean = true
    /**
     * Becomes true in onCreate once controlsFragment is added. The mode setter can run earlier, so
     * applyModeSettings pushes the mode to the fragment only after this is set.
     */
    private var initialized: Boolean = false
    /**
     * Set by player callbacks whenever playbackState changes. onUpdate clears it and calls
     * update(), so the loading text only changes inside the frame loop.
     */
    private var updatePending: Boolean = false
    /**
     * A fresh value from the shared counter on each requestVideo. It is sent with every request,
     * and replies carrying any other id are ignored.
     */
    private var requestId: Int = -1
    /**
     * Set in onStart. sendStopWatch reports a view only when this is above zero and uses it for
     * the elapsed wall-clock time.
     */
    private var viewStartTime: Long = 0
    /**
     * Taken in onCreate before updateSkybox replaces the skybox, and restored in onStop.
     */
    private var savedSkybox: SkyboxItem? = null

    /**
     * Only onLoadCompleted acts. The first completed load while not ready marks the state ready
     * and schedules a text update; every other callback is empty.
     */
    private val infoListener: ExoPlayerWrapper.InfoListener = object : ExoPlayerWrapper.InfoListener {
        override fun onVideoFormatEnabled(format: Format?, trigger: Int, mediaTimeMs: Long) {}
        override fun onAudioFormatEnabled(format: Format?, trigger: Int, mediaTimeMs: Long) {}
        override fun onDroppedFrames(count: Int, elapsedMs: Long) {}
        override fun onBandwidthSample(elapsedMs: Int, bytes: Long, bitrateEstimate: Long) {}
        override fun onLoadStarted(sourceId: Int, length: Long, type: Int, trigger: Int, format: Format?, mediaStartTimeMs: Long, mediaEndTimeMs: Long) {}
        override fun onLoadCompleted(sourceId: Int, bytesLoaded: Long, type: Int, trigger: Int, format: Format?, mediaStartTimeMs: Long, mediaEndTimeMs: Long, elapsedRealtimeMs: Long, loadDurationMs: Long) {
            // Example: after an error (2), a later completed load sets 1, and the next frame fades
            // the error text out.
            if (playbackState != 1) {
                playbackState = 1
                updatePending = true
            }
        }

        override fun onDecoderInitialized(decoderName: String, elapsedRealtimeMs: Long, initializationDurationMs: Long) {
        }

        override fun onAvailableRangeChanged(sourceId: Int, availableRange: TimeRange?) {}
    }
    /**
     * Maps wrapper states onto playbackState: preparing gives 0, buffering 100, ready 1. Ended
     * keeps the current value but raises ended, and any other state keeps the value as well.
     */
    private val playerListener: ExoPlayerWrapper.Listener = object : ExoPlayerWrapper.Listener {
        override fun onStateChanged(playWhenReady: Boolean, state: Int) {
            HLog.d(logTag,"onStateChanged: $state")
            var resultState: Int = playbackState
            when (state) {
                ExoPlayerWrapper.STATE_PREPARING -> {
                    resultState = 0
                }
                ExoPlayerWrapper.STATE_BUFFERING -> {
                    resultState = 100
                }
                ExoPlayerWrapper.STATE_READY -> {
                    resultState = 1
                }
                ExoPlayerWrapper.STATE_ENDED -> {
                    ended = true
                }
            }
            // Only a real change schedules an update, so repeated callbacks with the same state do
            // not rewrite the text.
            if (playbackState != resultState) {
                playbackState = resultState
                updatePending = true
            }
        }

        // Any player error moves to state 2. In that state onPlayPauseClicked retries loading
        // instead of toggling playback.
        override fun onError(e: Exception) {
            HLog.d(logTag,"onError: ${e.toString()}")
            playbackState = 2
            updatePending = true
        }

        override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {}
    }

    /**
     * Besides building the detector and the loading text, installs a recenter listener. It
     * post-rotates the skybox by the negative of the scene's Y axis and, in spherical modes, the
     * player display as well.
     */
    constructor(sceneManager: SceneManager, resourcesManager: ResourcesManager, soundManager: SoundManager) : super(sceneManager, resourcesManager, soundManager) {
        circularScrollDetector = TouchpadCircularScrollDetector(
                TOUCHPAD_CIRCULAR_SCROLL_SECOND_ANGLE
        )
        loadingText = TextboxControl()
        setRecenterListener(object : Scene.RecenterListener {
            override fun onRecenter() {
                getSceneManager().skyboxControl?.setPostRotateY(-getAxisY().toDouble())
                if (isSphericalMode) {
                    playerControl.getPlayerDisplayControl()?.setPostRotateY(-getAxisY().toDouble())
                }
            }
        })
    }

    /**
     * Pauses when the app leaves the foreground while the scene is started. Returning to the
     * foreground does not resume playback.
     */
    fun onEvent(event: ActivityStatusEvent) {
        if (isStarted && !event.isForeground) {
            playerControl.onPause()
        }
    }

    /**
     * Handles the reply to a signed-stream request from playSelectedStream. It caches the returned
     * URLs on the matching list item and starts that item if it is still the selected one.
     */
    fun onEvent(event: RemoteVideoStreamStatusChangedEvent) {
        HLog.d(logTag,"onEvent: ${event.requestId} mRequestId: $requestId")
        if (event.requestId == requestId) {
            try {
                val status = event.status
                if (status == RemoteVideoStreamStatusChangedEvent.STATUS_LOADING) {
                    playbackState = status
                } else {
                    val streamUrl = event.url
                    val audioStreamUrl = event.audioUrl
                    val streamIndex = event.streamIndex
                    // An empty URL, or an index outside the current list, is treated as a failure:
                    // state 2 and the player released.
                    if (!TextUtils.isEmpty(streamUrl) && streamIndex >= 0 && streamIndex < streamsList.size) {
                        val videoItem = streamsList[streamIndex]
                        videoItem.url = streamUrl
                        videoItem.audioUrl = audioStreamUrl

                        // A reply for a stream that is no longer selected only stores its URLs, so
                        // selecting that stream later plays it without a new request.
                        if (streamIndex == this.streamIndex) {
                            playSelectedStream()
                        }

                        // For YouTube, a reply flagged as 360 replaces the video type tag found in
                        // metaTags with "360" and recomputes the mode from the tags. The mode
                        // setter then applies the new settings. A null metaTags throws here, and
                        // the catch below logs it after the stream has already started.
                        if (socialType == SocialResources.TYPE_YOUTUBE) {
                            val metaTags = videoDescription.metaTags
                            val videoTypeTagIndex = RemoteVideoConstants.getVideoType(metaTags!!.toTypedArray())
                            if (event.isVideo360) {
                                metaTags.removeAt(videoTypeTagIndex)
                                metaTags.add("360")
                                mode = RemoteVideoConstants.getCombinedVideoMode(metaTags.toTypedArray())
                            }
                        }
                    } else {
                        playbackState = 2
                        playerControl.releasePlayer()
                    }
                }
                // Refreshes the loading text whichever branch ran above.
                update()
            } catch (e: Exception) {
                HLog.e(logTag,e)
            }
        }
    }

    /**
     * Handles the reply to requestVideo, which carries the list of available streams. A non-empty
     * list triggers automatic stream selection; an empty or null list is an error.
     */
    fun onEvent(event: RemoteVideoStatusChangedEvent) {
        HLog.d(logTag,"onEvent: ${event.requestId} mRequestId: $requestId")
        if (event.requestId == requestId) {
            try {
                val status = event.status
                if (status == RemoteVideoStatusChangedEvent.STATUS_LOADING) {
                    playbackState = status
                } else {
                    streamsList = event.list ?: mutableListOf()
                    // Resetting to -1 first means selectStream always sees a changed index and
                    // starts playback, even when it picks the same index as before.
                    streamIndex = -1
                    if (!streamsList.isEmpty()) {
                        selectStream(-1)
                    } else {
                        playbackState = 2
                        playerControl.releasePlayer()
                    }
                }
                update()
            } catch (e: Exception) {
                HLog.e(logTag,e)
            }
        }
    }

    /**
     * The QR controllers preference overrides the configuration and turns the HUD off.
     * applyModeSettings then refreshes the lock menu and the rotation ranges.
     */
    open fun onEvent(event: RemoteVideoPlayerConfigurationEvent) {
        hudAvailable = !resourcesManager.getProperty("PREFERENCE_QR_CONTROLLERS", false) && event.isHUDAvailable
        lockModeFragment.setHUDAvailable(hudAvailable)
        applyModeSettings()
    }

    /**
     * Stores the HTML-converted title and forwards it only when the raw title is non-empty.
     * onCreate forwards the stored title again.
     */
    fun setTitle(title: String?) {
        this.title = if (title == null) null else Utilities.fromHtmlToString(title)
        if (!TextUtils.isEmpty(title)) {
            controlsFragment.setTitle(this.title)
        }
    }

    /**
     * Plays a direct URL without any API request. The content type is inferred from the URL path,
     * and the list is replaced by a single item at index 0. requestId is left untouched, and
     * playbackState returns to 0 until the player reports ready.
     */
    fun playUrl(url: String, audioUrl: String?) {
        playerControl.setContentType(Util.inferContentType(Uri.parse(url).path))
        streamsList.clear()
        val s = VideoItem(url)
        s.url = url
        s.audioUrl = audioUrl
        streamsList.add(s)
        streamIndex = 0
        playbackState = 0
        playerControl.playUrl(s.url, s.audioUrl)
        applyModeSettings()
    }

    /**
     * Fills the payload of the stop-watch report. It adds ids and description fields, owner and
     * scope only when non-empty, the player's position, duration, volume and playing flag, the
     * selected stream's quality and size when the index is valid, and tags derived from the mode.
     */
    protected fun fillVideoInfo(bundle: Bundle) {
        bundle.putString("resourceid", uid)
        bundle.putString("title", videoDescription.title)
        bundle.putString("icon", videoDescription.icon)
        val descriptionPayloads: Bundle? = videoDescription.payloads
        val ownerId: String? = descriptionPayloads?.getString("ownerFacebookId")
        if (!TextUtils.isEmpty(ownerId)) {
            bundle.putString("ownerFacebookId", ownerId)
        }
        val scope: String? = descriptionPayloads?.getString("facebookScope")
        if (!TextUtils.isEmpty(scope)) {
            bundle.putString("facebookScope", scope)
        }
        bundle.putLong("position", playerControl.position)
        bundle.putLong("duration", playerControl.duration)
        bundle.putFloat("volume", playerControl.volume)
        bundle.putBoolean("isplaying", playerControl.isPlaying)
        val count = streamsList.size
        if (streamIndex >= 0 && count > streamIndex) {
            val videoItem = streamsList[streamIndex]
            bundle.putString("quality", videoItem.quality)
            bundle.putInt("width", videoItem.width)
            bundle.putInt("height", videoItem.height)
        }

        // Add metatags
        when (mode) {
            // Each pair combines a projection tag with a layout tag; for example, MODE_VIDEO_H180
            // gives "180" and "horizontal3d". A mode not listed adds no tags.
            VideoConstants.MODE_VIDEO_2D -> bundle.putStringArray("metaTags", arrayOf("2d", "flat"))
            VideoConstants.MODE_VIDEO_360 -> bundle.putStringArray("metaTags", arrayOf("360", "flat"))
            VideoConstants.MODE_VIDEO_H3D -> bundle.putStringArray("metaTags", arrayOf("3d", "horizontal3d"))
            VideoConstants.MODE_VIDEO_V3D -> bundle.putStringArray("metaTags", arrayOf("3d", "vertical3d"))
            VideoConstants.MODE_VIDEO_V360 -> bundle.putStringArray("metaTags", arrayOf("360", "vertical3d"))
            VideoConstants.MODE_VIDEO_180 -> bundle.putStringArray("metaTags", arrayOf("180", "flat"))
            VideoConstants.MODE_VIDEO_270 -> bundle.putStringArray("metaTags", arrayOf("270", "flat"))
            VideoConstants.MODE_VIDEO_H360 -> bundle.putStringArray("metaTags", arrayOf("360", "horizontal3d"))
            VideoConstants.MODE_VIDEO_H180 -> bundle.putStringArray("metaTags", arrayOf("180", "horizontal3d"))
            VideoConstants.MODE_VIDEO_V180 -> bundle.putStringArray("metaTags", arrayOf("180", "vertical3d"))
            VideoConstants.MODE_VIDEO_H270 -> bundle.putStringArray("metaTags", arrayOf("270", "horizontal3d"))
            VideoConstants.MODE_VIDEO_V270 -> bundle.putStringArray("metaTags", arrayOf("270", "vertical3d"))
        }
    }

    /**
     * Only theater mode with a flat video gets a skybox: the last entry titled "Theater", or null
     * if there is none. Every other combination clears the skybox.
     */
    protected fun updateSkybox() {
        if (lockMode != LockModeFragment.LockMode.THEATER_MODE || isSphericalMode) {
            sceneManager.skybox = null
            return
        }
        sceneManager.skybox = resourcesManager.skyboxList.lastOrNull {
            it != null && it.title == "Theater"
        }
    }

    /**
     * The new id makes replies to older requests ignored. The loading text is shown before the
     * request is posted, and the answer arrives as a RemoteVideoStatusChangedEvent. The request
     * carries videoDescription.id, while uid reads schemeId.
     */
    protected fun requestVideo() {
        requestId = RemoteResourceHelpers.nextId.incrementAndGet()
        playbackState = 0
        update()
        val bundle = Bundle(3)
        bundle.putInt("requestId", requestId)
        bundle.putString("uid", videoDescription.id)
        bundle.putBundle("payloads", videoDescription.payloads)
        eventBus.post(ApiRequestEvent(ApiRequestEvent.REQUEST_VIDEO, bundle, socialType))
    }

    /**
     * A negative index means pick automatically. With viewer type 1 it takes the widest stream no
     * wider than 1920. Otherwise it uses the display's longer side, halved except for
     * MODE_VIDEO_360 and V360, and capped at 1920. Example: on 2560x1440 a 2D video targets 1280
     * and a 360 video targets 1920. Playback starts only when the resulting index differs from the
     * current one.
     */
    protected fun selectStream(index: Int) {
        if (!streamsList.isEmpty()) {
            var newIndex = index
            if (index < 0) {
                val configurationEvent = eventBus.getStickyEvent(CommonConfigurationEvent::class.java)
                if (configurationEvent != null && configurationEvent.viewerType == 1) {
                    newIndex = findBestStreamIndex(1920)
                } else {
                    val metrics: DisplayMetrics = resources.displayMetrics
                    val maxWidth = Math.max(metrics.widthPixels, metrics.heightPixels)
                    val width: Int
                    // Only these two modes use the full width. The 180, 270, H360 and other
                    // spherical modes fall through to half width.
                    if (mode == VideoConstants.MODE_VIDEO_360 || mode == VideoConstants.MODE_VIDEO_V360) {
                        width = maxWidth
                    } else {
                        width = maxWidth / 2
                    }
                    newIndex = findStreamIndexForWidth(Math.min(1920, width))
                }
            }
            if (newIndex != streamIndex) {
                streamIndex = newIndex
                playSelectedStream()
            }
        }
    }

    /**
     * Stops player and releases video request
     */
    protected fun stopVideo() {
        // Clearing the id makes any pending reply ignored. The player is paused, not released.
        requestId = -1
        playerControl.onPause()
    }

    /**
     * With isSwitch true, as from applyModeSettings, the current yaw is kept; with false, yaw is
     * copied from the current Euler angles when they exist. Spherical modes get full ranges with
     * the second range limited to PI/2 and the X and Z axes zeroed. HUD narrows the first two
     * ranges, or zeroes all three when locked. Flat video resets the display rotation. Theater
     * allows full ranges and post-rotates the skybox; other modes zero the ranges when locked.
     */
    protected fun updateRange(isSwitch: Boolean) {
        if (isSphericalMode) {
            setRanges(PI2, (Math.PI / 2).toFloat(), PI2)
            setAxisX(0f)
            setAxisZ(0f)
            val newAngles: FloatArray? = euler
            if (!isSwitch && newAngles != null) {
                setAxisY(newAngles[1])
            }
            if (lockMode == LockModeFragment.LockMode.HUD_MODE) {
                if (!locked) {
                    setRanges((Math.PI / 2).toFloat(), (Math.PI / 3).toFloat(), PI2)
                } else {
                    setRanges(0f, 0f, 0f)
                }
            }
        } else {
            val playerDisplay: PlayerDisplayControl? = playerControl.getPlayerDisplayControl()
            playerDisplay?.setPostRotateY(0.0)
            if (lockMode == LockModeFragment.LockMode.THEATER_MODE) {
                setRanges(PI2, PI2, PI2)
                val skyboxControl: SkyboxControl? = getSceneManager().skyboxControl
                if (skyboxControl != null) {
                    skyboxControl.setPostRotateX(getAxisX().toDouble())
                    skyboxControl.setPostRotateY(-getAxisY().toDouble())
                    skyboxControl.setPostRotateZ(-getAxisZ().toDouble())
                }
            } else {
                if (locked) {
                    setRanges(0f, 0f, 0f)
                    setAxisX(0f)
                    setAxisZ(0f)
                } else {
                    setRanges(PI2, (Math.PI / 2).toFloat(), PI2)
                    setAxisX(0f)
                    setAxisZ(0f)
                }
            }
        }
        // Every path ends here, so locking always hides the controls and unlocking shows them.
        updateVisible(!locked)
    }

    /**
     * Logs a player control action under a single event name, with the action string in the
     * bundle.
     */
    protected fun logClickAction(actionString: String) {
        val bundle = Bundle()
        bundle.putString("ActionClicked", actionString)
        actionTracker.logAction("VR_Video_PlayerControls", bundle)
    }

    /**
     * Maps playbackState to the loading text. Ready fades it out, loading, error and buffering
     * show their messages, and any other value leaves the text unchanged.
     */
    protected open fun update() {
        HLog.d(logTag,"update: $playbackState")
        when (playbackState) {
            0 -> {
                loadingText.setText(getString(R.string.loading))
                loadingText.setTargetAlpha(1f)
            }
            1 -> loadingText.setTargetAlpha(0f)
            2 -> {
                loadingText.setText(getString(R.string.error_loading_video))
                loadingText.setTargetAlpha(1f)
            }
            100 -> {
                loadingText.setText(getString(R.string.buffering))
                loadingText.setTargetAlpha(1f)
            }
        }
    }

    /**
     * Hook called right after a signed stream is handed to the player. It is empty here.
     */
    protected open fun onUpdateStream() {

    }

    /**
     * Stores the flag read by onClick and isCursorVisible. Hiding also makes the lock menu
     * transparent; showing does not bring it back, since only onLockClicked calls show() on it.
     */
    protected open fun updateVisible(visible: Boolean) {
        controlsVisible = visible
        setActionsEnabled(visible)
        setRecenterVisible(visible)
        controlsFragment.setVisible(visible)
        if (!visible) lockModeFragment.setAlpha(0f)
    }

    /**
     * The skybox is saved before updateSkybox can replace it. initialized is set only after
     * controlsFragment is added, so applyModeSettings can push the mode to it. The player's
     * listeners are attached before the player is added. The controls start with duration 1 and
     * position 0 until onUpdate reports real values during playback.
     */
    override fun onCreate() {
        super.onCreate()
        savedSkybox = sceneManager.skybox
        setActiveSceneDistance(Constants.DEFAULT_SCENE_Z)
        setInactiveSceneDistance(INACTIVE_SCENE_Z)
        setInactiveSceneAlpha(0.8f)
        ControlsBuilder.setBaseProperties(controlsFragment, 0f, 7f, 0f, 0.5f, 0f, 20.8f, 4.55f)
        controlsFragment.setSortIndex(10)
        addControl(controlsFragment)
        initialized = true
        controlsFragment.setDuration(1L)
        controlsFragment.setPosition(0L)
        if (!TextUtils.isEmpty(title)) {
            controlsFragment.setTitle(title)
        }
        controlsFragment.setMode(mode)
        ControlsBuilder.setBaseProperties(lockModeFragment, 2f, 9f, 0.1f, 0.5f, 1f, 4f, 1f)
        lockModeFragment.setSortIndex(30)
        lockModeFragment.setAlpha(0f)
        lockModeFragment.setHUDAvailable(hudAvailable)
        lockModeFragment.setModeListener(this)
        // While the lock menu has focus, the controls fragment cannot take focus, and it regains
        // focusability when the menu loses focus.
        lockModeFragment.setFocusListener(object : OnControlFocus {
            override fun onControlFocused(control: Control) {
                controlsFragment.setFocusable(false)
            }

            override fun onControlUnfocused(control: Control) {
                controlsFragment.setFocusable(true)
            }
        })
        addControl(lockModeFragment)
        lockModeFragment.update(LockModeFragment.MenuMode.REGULAR, lockMode)
        playerControl.setSize(0f, 11.5f)
        applyModeSettings()
        playerControl.setGlowingVisible(resourcesManager.getProperty("PREFERENCE_SCREEN_GLOWING", false))
        playerControl.setOnStateChange(playerListener)
        playerControl.setInfoListener(infoListener)
        addControl(playerControl)
        controlsFragment.setListener(this)
        controlsFragment.setVolumeProvider(this)
        ControlsBuilder.setBaseProperties(cameraFragment, 30f, -30f, 70f, 0f, 0f, 30f, 30f)
        cameraFragment.setAlpha(0f)
        cameraFragment.setSortIndex(40)
        addControl(cameraFragment)
        cameraFragment.setFakeParent(ParentProvider())
        loadingText.setSize(0f, 1f)
        loadingText.setTextAutowidth(true)
        loadingText.setPivot(0.5f, 0.5f)
        loadingText.setGravityCenter()
        loadingText.setBackgroundColor(0x40000000)
        addControl(loadingText)
        // A step counts only when |progress| is within EPS of 1, and each step adds 12. Seeking
        // starts once the total reaches 30 and the state is ready or buffering, pausing playback
        // if it was playing. From then on each step moves the controls' position by 1 in the
        // direction of progress and consumes the event. Example: steps at 12 and 24 do nothing;
        // the third, at 36, starts seeking and moves by 1.
        circularScrollDetector.setScrollListener(object : TouchpadCircularScrollDetector.TouchpadCircularScrollListener {
            private var scrolledDistance: Int = 0
            private var seeking: Boolean = false
            private var wasPlaying: Boolean = false
            private val seekThreshold: Float = 30f

            override fun onCircularScroll(progress: Float): Boolean {
                if (Math.abs(Math.abs(progress) - 1) < TouchpadGestureDetector.EPS) {
                    HLog.d(logTag,"onCircularScroll: prrogress = $progress")
                    scrolledDistance += TOUCHPAD_CIRCULAR_SCROLL_SECOND_ANGLE.toInt()
                    if (!seeking && scrolledDistance >= seekThreshold && (playbackState == 100 || playbackState == 1)) {
                        seeking = true
                        if (playerControl.isPlaying) {
                            wasPlaying = true
                            playerControl.onPause()
                        }
                    }
                    if (seeking) {
                        controlsFragment.setPosition(controlsFragment.position + when (progress > 0) {
                            true -> 1
                            false -> -1
                        })
                        return true
                    }
                }
                return false
            }

            // At the end of the gesture, a seek in progress is committed through
            // onProgressChanged, and playback resumes if the seek paused it. The state is always
            // reset, and the event is consumed only if a seek happened.
            override fun cancel(lastProgress: Float): Boolean {
                var consumed: Boolean = false
                if (seeking) {
                    consumed = true
                    onProgressChanged(controlsFragment.progress.toDouble())
                    if (wasPlaying) {
                        playerControl.onPlay()
                    }
                }
                reset()
                return consumed
            }

            private fun reset() {
                scrolledDistance = 0
                seeking = false
                wasPlaying = false
            }
        })
        // Initial ranges and skybox are applied only after all controls exist, since updateRange
        // touches the controls fragment and the player display.
        updateRange(false)
        updateSkybox()
        // Social types not listed leave playerName null.
        when (socialType) {
            SocialResources.TYPE_YOUTUBE -> playerName = "Youtube player"
            SocialResources.TYPE_YOUKU -> playerName = "Youku player"
            SocialResources.TYPE_FACEBOOK -> playerName = "Facebook player"
        }
    }

    override fun onStart() {
        try {
            // Sticky registration delivers the last posted sticky events, such as the player
            // configuration, straight away. It comes before super.onStart(), which asks for the
            // reactions summary, so that the answer cannot come first.
            eventBus.registerSticky(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onStart()
        // Applies the stored lock mode once the scene is started. In theater mode with a flat
        // video this locks the view.
        applyLockMode()
        // The camera is set up only when QR controllers are off and the camera permission is
        // already granted. Otherwise HUD mode asks for permission in onChangeLockMode.
        if (!resourcesManager.getProperty("PREFERENCE_QR_CONTROLLERS", false)) {
            if (ContextCompat.checkSelfPermission(resourcesManager.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                cameraFragment.initCamera()
            }
        }
        // No launcher posts a configuration yet; without one the defaults go through the same handler.
        if (eventBus.getStickyEvent(RemoteVideoPlayerConfigurationEvent::class.java) == null) onEvent(RemoteVideoPlayerConfigurationEvent())
        // Starting transparent with a target of 1 makes the scene fade in.
        setAlpha(0f)
        setTargetAlpha(1f)
        viewStartTime = System.currentTimeMillis()
        // A new request is skipped only when a stream is loaded and the player is ready, for
        // example when the scene restarts with the player still prepared.
        if (playbackState != 1 || streamsList.isEmpty()) {
            requestVideo()
        }
    }

    /**
     * After the end of playback, the player is rewound and paused, and a locked view is unlocked,
     * which also shows the controls.
     */
    override fun onUpdate(timeDelta: Long) {
        if (ended) {
            playerControl.updateStreamPosition(0.0)
            playerControl.onPause()
            if (locked) {
                locked = false
                updateRange(false)
            }
            ended = false
        }
        val playing: Boolean = playerControl.isPlaying
        val duration: Long = playerControl.duration
        val position: Long = playerControl.position
        controlsFragment.setPlaying(playing)
        // Position and duration go to the controls only while playing, divided by 1000. While
        // paused, a position set by the circular seek gesture is therefore not overwritten.
        if (playing) {
            controlsFragment.setDuration(duration / 1000L)
            controlsFragment.setPosition(position / 1000L)
        }
        if (updatePending) {
            updatePending = false
            update()
        }
        if (cameraFragment.isStarted) {
            cameraFragment.updateDisplay()
        }
        super.onUpdate(timeDelta)
    }

    /**
     * A click no control handled, with no dialogue open, works by mode. Lock mode switches to
     * normal, and HUD toggles the controls. Hidden, unlocked controls are shown. Otherwise the
     * lock toggles, but only when the first Euler angle is at least -PI/3 (about -60 degrees). The
     * click is always reported as consumed.
     */
    override fun onClick(control: Control?): Boolean {
        if (!super.onClick(control) && !hasCurrentDialogue()) {
            if (lockMode == LockModeFragment.LockMode.LOCK_MODE) {
                onChangeLockMode(LockModeFragment.LockMode.NORMAL_MODE)
            } else if (lockMode == LockModeFragment.LockMode.HUD_MODE) {
                updateVisible(!controlsVisible)
            } else if (!controlsVisible && !locked) {
                updateVisible(true)
            } else {
                val newAngles: FloatArray? = euler
                if (newAngles != null && newAngles[0] >= -(Math.PI / 3).toFloat()) {
                    locked = !locked
                    updateRange(false)
                }
            }
        }
        return true
    }

    /**
     * Action ids 0 (back) and 1 (hide controls) must match the cases in onActionClicked.
     */
    override fun getActions(): ArrayList<ActionsScene.ActionItem> {
        val actions = ArrayList<ActionsScene.ActionItem>()
        actions.add(ActionsScene.ActionItem(
                0,
                R.drawable.back_normal,
                R.drawable.back_pressed,
                getString(R.string.actionbar_back)
        ))
        actions.add(ActionsScene.ActionItem(
                1,
                R.drawable.hide_control_normal,
                R.drawable.hide_control_pressed,
                getString(R.string.video_hide)
        ))
        return actions
    }

    override fun onActionClicked(actionId: Int) {
        super.onActionClicked(actionId)
        when (actionId) {
            0 -> onBack()
            1 -> updateVisible(false)
        }
    }

    /**
     * The cursor shows only when the view is unlocked and the controls are visible.
     */
    override fun isCursorVisible(): Boolean {
        return !locked && controlsVisible
    }

    /**
     * The stop-watch report goes first, while the player still reports its duration and position.
     * The video is then stopped and the bus unregistered, so no reply reaches a stopped scene. The
     * camera is released and the saved skybox restored.
     */
    override fun onStop() {
        sendStopWatch()
        stopVideo()
        try {
            eventBus.unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cameraFragment.release()
        sceneManager.skybox = savedSkybox
        super.onStop()
    }

    /**
     * The camera's parent follows the head rotation, with the Y and Z angles negated. With
     * autoclick on, looking below -PI/3 while locked or with the controls hidden unlocks the view,
     * and updateRange then shows the controls.
     */
    override fun fixRotate(euler: FloatArray) {
        super.fixRotate(euler)
        cameraFragment.getFakeParent().setPreRotateX(euler[0].toDouble())
        cameraFragment.getFakeParent().setPreRotateY(-euler[1].toDouble())
        cameraFragment.getFakeParent().setPreRotateZ(-euler[2].toDouble())
        val isAutoclickEnabled: Boolean = sceneManager.isAutoclickEnabled
        if (isAutoclickEnabled && (!controlsVisible || locked) && euler[0] < -(Math.PI / 3).toFloat()) {
            locked = false
            updateRange(false)
        }
    }

    /**
     * Drops any reply still pending for this scene.
     */
    override fun onDestroy() {
        requestId = -1
        super.onDestroy()
    }

    override fun onVolumeChanged(volume: Float) {
        logClickAction("Change volume")
        playerControl.setVolume(volume)
    }

    /**
     * Also called when a circular seek gesture ends, so seeks are logged as well.
     */
    override fun onProgressChanged(progress: Double) {
        playerControl.updateStreamPosition(progress)
        logClickAction("Change progress")
    }

    /**
     * Logs the same event and bundle as logClickAction("Locked"), then shows the lock menu if it
     * is hidden.
     */
    override fun onLockClicked() {
        val bundle = Bundle()
        bundle.putString("ActionClicked", "Locked")
        actionTracker.logAction("VR_Video_PlayerControls", bundle)
        if (!lockModeFragment.isVisible) {
            lockModeFragment.show()
        }
    }

    /**
     * In the error state, retries from the earliest failed step. With no streams it requests the
     * video again, with none selected it selects automatically, and otherwise it replays the
     * selected stream, which may request a signed URL first. In any other state it only toggles
     * play or pause.
     */
    override fun onPlayPauseClicked() {
        logClickAction("play/pause")
        if (playbackState == 2) {
            if (streamsList.isEmpty()) {
                requestVideo()
            } else {
                if (streamIndex < 0) {
                    selectStream(-1)
                } else {
                    playSelectedStream()
                }
            }
            update()
        } else {
            playerControl.onPlayOrPause()
        }
    }

    /**
     * Opens the mode picker as a dialogue. A chosen mode goes through the mode setter, which
     * applies it and refreshes the skybox.
     */
    override fun onModeClicked() {
        val scene: ModeSelectionScene = ModeSelectionScene(sceneManager, resourcesManager, soundManager)
        scene.setCurrentMode(mode)
        scene.setModeSelectionChangedListener(object : ModeSelectionScene.OnModeSelectionChangedListener {
            override fun onModeSelectionChanged(newMode: Int) {
                mode = newMode
                logClickAction("Change mode")
            }
        })
        showDialogue(scene, true)
    }

    override fun getVolume(): Float {
        return playerControl.getVolume()
    }

    /**
     * Volume keys refresh the volume shown on the controls and still pass the event on. A home key
     * press pauses and consumes the event. Everything else goes to the circular scroll detector
     * first, and reaches the superclass only if the detector does not consume it.
     */
    override fun onTouchEvent(touchInfo: TouchInfo, target: Control?): Boolean {
        val source: Int = touchInfo.source
        if (source == TouchInfo.SOURCE_VOLUME_DOWN || source == TouchInfo.SOURCE_VOLUME_UP) {
            controlsFragment.setVolume(getVolume())
        } else if (source == TouchInfo.SOURCE_HOME && touchInfo.action == TouchInfo.ACTION_DOWN) {
            try {
                playerControl.onPause()
            } catch (e: Exception) {
                HLog.e(logTag,e)
            }
            return true
        }
        return circularScrollDetector.onTouchEvent(touchInfo, target) || super.onTouchEvent(touchInfo, target)
    }

    /**
     * Picking the current mode does nothing. HUD mode needs the camera permission: without it, the
     * menu is reset to the previous mode, the permission dialog is shown and lockMode stays
     * unchanged.
     */
    override fun onChangeLockMode(lockMode: LockModeFragment.LockMode) {
        if (this.lockMode != lockMode) {
            HLog.d(logTag,"onChangeLockMode")
            if (lockMode == LockModeFragment.LockMode.HUD_MODE) {
                if (ContextCompat.checkSelfPermission(resourcesManager.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    lockModeFragment.setActive(this.lockMode)
                    sceneManager.showPermissionDialog()
                    return
                }
            }
            this.lockMode = lockMode
            applyLockMode()
        }
    }

    /**
     * locked is set before updateRange in each branch because updateRange reads it. Theater locks
     * only flat video, and normal mode also forces the controls visible. Leaving HUD stops the
     * camera if it is running.
     */
    private fun applyLockMode() {
        when (lockMode) {
            LockModeFragment.LockMode.THEATER_MODE -> {
                HLog.d(logTag,"update mode to Theater")
                if (!isSphericalMode) {
                    locked = true
                }
                updateRange(false)
                updateSkybox()
            }
            LockModeFragment.LockMode.HUD_MODE -> {
                HLog.d(logTag,"update mode to HUD")

                cameraFragment.showAndStart()
                locked = false
                updateRange(false)
                updateSkybox()
            }
            LockModeFragment.LockMode.LOCK_MODE -> {
                HLog.d(logTag,"update mode to Lock")
                locked = true
                updateRange(false)
                updateSkybox()
            }
            LockModeFragment.LockMode.NORMAL_MODE -> {
                HLog.d(logTag,"update mode to Normal")
                locked = false
                updateRange(false)
                updateSkybox()
                updateVisible(true)
            }
        }
        if (lockMode != LockModeFragment.LockMode.HUD_MODE && cameraFragment.isStarted) {
            HLog.d(logTag,"hide and stop camera after updating mode")
            cameraFragment.hideAndStop()
        }
    }

    /**
     * A valid index resets the state to loading. A stream with a signed URL is played directly, as
     * HLS for Youku and as other content types otherwise. A stream without one triggers a request
     * carrying the current requestId, and the reply calls back here if the index still matches. An
     * invalid index sets the error state without refreshing the text.
     */
    private fun playSelectedStream() {
        if ((streamIndex >= 0) && (streamIndex < streamsList.size)) {
            playbackState = 0
            val videoItem: VideoItem = streamsList[streamIndex]
            if (videoItem.hasSignedStream()) {
                when (socialType) {
                    SocialResources.TYPE_YOUKU -> playerControl.setContentType(Util.TYPE_HLS)
                    else -> playerControl.setContentType(Util.TYPE_OTHER)
                }
                playerControl.playUrl(videoItem.url, videoItem.audioUrl)
                onUpdateStream()
            } else {
                val bundle: Bundle = Bundle(3)
                bundle.putInt("requestId", requestId)
                bundle.putParcelable("item", streamsList[streamIndex])
                bundle.putInt("index", streamIndex)
                eventBus.post(ApiRequestEvent(ApiRequestEvent.REQUEST_STREAM, bundle))
            }
        } else {
            playbackState = 2
        }
    }

    /**
     * Counts the leading items wider than width and clamps the count to the last index. It gives
     * the widest stream not above width only when the list is ordered widest first. Example:
     * widths 1920, 1280, 640 with width 1000 give 2; with width 100 the count of 3 is clamped to
     * 2. A list with one item always gives 0.
     */
    private fun findStreamIndexForWidth(width: Int): Int {
        var index: Int = if (streamsList.size > 1) streamsList.takeWhile { it.width > width }.size else 0
        if (index >= streamsList.size) {
            index = streamsList.size - 1
        }
        return index
    }

    /**
     * Returns the widest stream no wider than width, whatever the list order. On ties the first
     * one wins, and when none fits the result is 0. Example: widths 3840, 1920, 1280 with width
     * 1920 give index 1.
     */
    private fun findBestStreamIndex(width: Int): Int {
        var index: Int = 0
        var prevWidth: Int = 0
        for (i in 0..streamsList.size - 1) {
            val videoWidth: Int = streamsList[i].width
            if (videoWidth > width) {
                continue
            }
            if (videoWidth > prevWidth) {
                index = i
                prevWidth = videoWidth
            }
        }
        return index
    }

    /**
     * Reports a view only after onStart has run, with a non-empty uid and a known positive
     * duration. The view time is wall-clock time since onStart, not time spent playing.
     */
    private fun sendStopWatch() {
        val resourceId: String? = uid
        val duration: Long = playerControl.duration
        if (viewStartTime > 0 && !TextUtils.isEmpty(resourceId) && duration > 0) {
            val viewTime: Long = System.currentTimeMillis() - viewStartTime
            val dataBundle: Bundle = Bundle(3)
            dataBundle.putString("resourceid", resourceId)
            dataBundle.putString("type", "stop-watch")
            dataBundle.putBoolean("allowUnauthorized", true)
            val payloads: Bundle = Bundle()
            fillVideoInfo(payloads)
            payloads.putLong("viewtime", viewTime)
            dataBundle.putBundle("payloads", payloads)
            HLog.d(logTag,"sendStopWatch: $dataBundle")
            eventBus.post(SocialRequestEvent(SocialRequestEvent.REQUEST_SEND_RESOURCE, 0, dataBundle))
        }
    }

    /**
     * The projection sets the video type (2D gives 0, H3D and V3D give 1, the 360s 2, the 180s 3,
     * the 270s 4) and the lock menu variant. The layout sets the player mode: plain 0, vertical 1,
     * horizontal 2. An unknown mode changes neither, but ranges are still recomputed, keeping the
     * current yaw.
     */
    private fun applyModeSettings() {
        when (mode) {
            VideoConstants.MODE_VIDEO_2D -> {
                playerControl.setVideoType(0)
                playerControl.setMode(0)
                lockModeFragment.update(LockModeFragment.MenuMode.REGULAR, lockMode)
            }
            VideoConstants.MODE_VIDEO_360 -> {
                playerControl.setVideoType(2)
                playerControl.setMode(0)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_360, lockMode)
            }
            VideoConstants.MODE_VIDEO_H3D -> {
                playerControl.setVideoType(1)
                playerControl.setMode(2)
                lockModeFragment.update(LockModeFragment.MenuMode.REGULAR, lockMode)
            }
            VideoConstants.MODE_VIDEO_V3D -> {
                playerControl.setVideoType(1)
                playerControl.setMode(1)
                lockModeFragment.update(LockModeFragment.MenuMode.REGULAR, lockMode)
            }
            VideoConstants.MODE_VIDEO_V360 -> {
                playerControl.setVideoType(2)
                playerControl.setMode(1)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_360, lockMode)
            }
            VideoConstants.MODE_VIDEO_180 -> {
                playerControl.setVideoType(3)
                playerControl.setMode(0)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_180, lockMode)
            }
            VideoConstants.MODE_VIDEO_270 -> {
                playerControl.setVideoType(4)
                playerControl.setMode(0)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_270, lockMode)
            }
            VideoConstants.MODE_VIDEO_H360 -> {
                playerControl.setVideoType(2)
                playerControl.setMode(2)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_360, lockMode)
            }
            VideoConstants.MODE_VIDEO_H180 -> {
                playerControl.setVideoType(3)
                playerControl.setMode(2)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_180, lockMode)
            }
            VideoConstants.MODE_VIDEO_V180 -> {
                playerControl.setVideoType(3)
                playerControl.setMode(1)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_180, lockMode)
            }
            VideoConstants.MODE_VIDEO_H270 -> {
                playerControl.setVideoType(4)
                playerControl.setMode(2)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_270, lockMode)
            }
            VideoConstants.MODE_VIDEO_V270 -> {
                playerControl.setVideoType(4)
                playerControl.setMode(1)
                lockModeFragment.update(LockModeFragment.MenuMode.VIDEO_270, lockMode)
            }
        }
        updateRange(true)
        if (initialized) {
            controlsFragment.setMode(mode)
        }
    }

    /**
     * True for every 180, 270 and 360 variant, and false for 2D, H3D and V3D.
     */
    private val isSphericalMode: Boolean
        get() = mode == VideoConstants.MODE_VIDEO_360 || mode == VideoConstants.MODE_VIDEO_270 || mode == VideoConstants.MODE_VIDEO_180 || mode == VideoConstants.MODE_VIDEO_H360
                || mode == VideoConstants.MODE_VIDEO_H270 || mode == VideoConstants.MODE_VIDEO_H180 || mode == VideoConstants.MODE_VIDEO_V360 || mode == VideoConstants.MODE_VIDEO_V270 || mode == VideoConstants.MODE_VIDEO_V180

    /**
     * Derived from schemeId on every read, so it follows the current videoDescription.
     */
    private val socialType: Int
        get() = SocialResources.getType(videoDescription.schemeId)

    /**
     * Reads schemeId, not videoDescription.id, which requestVideo sends instead.
     */
    protected val uid: String?
        get() = videoDescription.schemeId
}
