/*
 * Drives a player scene for remote videos and adds social features on top of playback: a comments
 * timeline above the progress bar, a reactions list, bookmarks, comment composing and end-of-video
 * recommendations. Requests are posted as events on eventBus, and results come back through the
 * onEvent overloads. These overloads match comment results to outstanding requests by the integer
 * ids in timelineRequestId and commentRequestId. The controls fragment reports button presses
 * through the listener methods, which update the fragments and the shared fields authStatus,
 * profile and commentPanelShown. onCreate sizes, places and registers the timeline and reactions
 * fragments against the controls. onUpdate runs with each update to advance the timeline, open
 * recommendations after playback ends and offer a resend for a failed comment.
 */
package com.bravebex.remote.scenes

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.PlayerControlsWithModesFragment
import com.bravebex.VideoConstants
import com.bravebex.common.controls.Control
import com.bravebex.common.controls.OnControlClick
import com.bravebex.common.framework.AlertDialogueScene
import com.bravebex.common.framework.ResourcesManager
import com.bravebex.common.framework.SceneManager
import com.bravebex.common.framework.SoundManager
import com.bravebex.common.framework.security.ISecurityContext
import com.bravebex.common.utils.HLog
import com.bravebex.remote.events.RemoteVideoCommentsActionEvent
import com.bravebex.remote.events.RemoteVideoPlayerConfigurationEvent
import com.bravebex.remote.fragments.OnRemoteVideoClickListener
import com.bravebex.remote.fragments.RemoteVideoPlayerControlsFragment
import com.bravebex.remote.fragments.TimelineFragment
import com.bravebex.remote.services.data.RemoteResourceHelpers
import com.bravebex.remote.services.data.RemoteVideoItemDescription
import com.bravebex.security.AuthenticationHelpers
import com.bravebex.video.R

import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.BookmarkStatusReceivedEvent
import `in`.bravebex.social.events.BookmarksRequestEvent
import `in`.bravebex.social.events.SocialAuthRequestEvent
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialCommentsEvent
import `in`.bravebex.social.events.SocialCommentsTimelineEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.events.SocialSendResourceResultEvent
import `in`.bravebex.social.events.SocialSummaryReactionsEvent
import `in`.bravebex.social.fragments.ReactionsListFragment
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.model.RemoteVideoPayloadData

/**
 * Serves as the controls listener, the comment composer listener and both reactions-list
 * callbacks, so each fragment and dialogue it opens calls back into this one object.
 */
open class VideoPlayerScene(
        sceneManager: SceneManager,
        resourcesManager: ResourcesManager,
        soundManager: SoundManager
) : VideoPlayerSceneBase(sceneManager, resourcesManager, soundManager), RemoteVideoPlayerControlsFragment.OnRemoteVideoPlayerControlsListener, NewCommentScene.OnCommentComposedListener, ReactionsListFragment.ReactionsListListener, ReactionsListFragment.ResourceInfoProvider {
    /**
     * Set only when an AuthenticatedEvent arrives with STATUS_LOADED; a null value makes
     * onReactionsClicked refuse reactions.
     */
    private var profile: ProfileItem? = null
    /**
     * Holds the request bundle of a comment whose send failed; onUpdate consumes it and clears it,
     * so each failure raises one alert.
     */
    private var pendingCommentBundle: Bundle? = null
    /**
     * Always created as a RemoteVideoPlayerControlsFragment, which is what lets the remoteControls
     * cast below succeed.
     */
    override var controlsFragment: PlayerControlsWithModesFragment =
            RemoteVideoPlayerControlsFragment(sceneManager, resourcesManager, soundManager)
    /**
     * -1 means no timeline request is outstanding; otherwise it holds the id that requestComments
     * put in the latest request bundle.
     */
    private var timelineRequestId = -1
    /**
     * Id of the comment send being tracked, or -1; it stays set after a failure so a resend of the
     * same bundle still matches.
     */
    private var commentRequestId = -1
    /**
     * Last status from AuthenticatedEvent; comment composing and bookmarking go ahead only when it
     * equals STATUS_LOADED and otherwise post a SocialAuthRequestEvent.
     */
    private var authStatus = 0
    /**
     * Whether the comments timeline should be visible; the configuration event, the comments
     * button and the reactions button all change it, and updateCommentsVisibility applies it.
     */
    private var commentPanelShown = true

    private val timelineFragment = TimelineFragment(sceneManager, resourcesManager, soundManager)
    private val reactionsFragment = ReactionsListFragment(sceneManager, resourcesManager, soundManager)

    /**
     * Replaced on each loaded authentication and passed to AuthenticationHelpers to decide whether
     * commenting and voting are allowed.
     */
    private var securityContexts: List<ISecurityContext> = listOf()

    // Video type of the source the player was opened from; a recommended video's mode falls back to its default.
    var sourceVideoType = 0

    /**
     * Typed view of controlsFragment so that remote-only properties such as commentsTotal,
     * reactionsCount and bookmarkActive can be reached.
     */
    private val remoteControls: RemoteVideoPlayerControlsFragment
        get() = (controlsFragment as RemoteVideoPlayerControlsFragment)

    // Quality level of the current stream, derived from its height
    private val streamQualityLevel: Int
        get() {
            // With no streams the level defaults to 1.
            if (streamsList.isEmpty()) {
                return 1
            }

            // The checks run from the highest threshold down, so the first that matches wins:
            // height 2160 gives 0, 1080 gives 1, 720 gives 2, 480 gives 3 and 360 gives 4.
            val videoItem = streamsList[streamIndex]
            val height = videoItem.height

            return when {
                height >= 1600 -> 0
                height >= 800 -> 1
                height >= 600 -> 2
                height >= 400 -> 3
                else -> 4
            }
        }

    /**
     * Builds the snapshot of the current video that is sent with bookmark requests: identity,
     * title, icon, playback position, duration, volume, play state, mode tags and owner fields
     * read from the description payloads.
     */
    private fun buildPayloadData(): RemoteVideoPayloadData {
        // Each player mode maps to a projection tag and a layout tag; any mode not listed gives
        // null tags.
        val metaTags = when (mode) {
            VideoConstants.MODE_VIDEO_2D -> arrayOf("2d", "flat")
            VideoConstants.MODE_VIDEO_360 -> arrayOf("360", "flat")
            VideoConstants.MODE_VIDEO_H3D -> arrayOf("3d", "horizontal3d")
            VideoConstants.MODE_VIDEO_V3D -> arrayOf("3d", "vertical3d")
            VideoConstants.MODE_VIDEO_V360 -> arrayOf("360", "vertical3d")
            VideoConstants.MODE_VIDEO_180 -> arrayOf("180", "flat")
            VideoConstants.MODE_VIDEO_270 -> arrayOf("270", "flat")
            VideoConstants.MODE_VIDEO_H360 -> arrayOf("360", "horizontal3d")
            VideoConstants.MODE_VIDEO_H180 -> arrayOf("180", "horizontal3d")
            VideoConstants.MODE_VIDEO_V180 -> arrayOf("180", "vertical3d")
            VideoConstants.MODE_VIDEO_H270 -> arrayOf("270", "horizontal3d")
            VideoConstants.MODE_VIDEO_V270 -> arrayOf("270", "vertical3d")
            else -> null
        }
        val payloads = videoDescription.payloads
        // Both values are null when the description has no payloads bundle.
        val facebookId = payloads?.getString("ownerFacebookId")
        val facebookScope = payloads?.getString("facebookScope")

        val size = streamsList.size

        // When streamIndex is outside the list, for example -1 right after switchVideo, the
        // shorter constructor omits quality, width and height. With three streams, only indexes 0
        // to 2 use the full form.
        return if (streamIndex < 0 || size <= streamIndex) {
            RemoteVideoPayloadData(
                    uid,
                    videoDescription.title,
                    videoDescription.icon,
                    playerControl.position,
                    playerControl.duration,
                    playerControl.volume,
                    playerControl.isPlaying,
                    metaTags,
                    facebookId,
                    facebookScope
            )
        } else {
            val currentItem = streamsList[streamIndex]
            RemoteVideoPayloadData(
                    uid,
                    videoDescription.title,
                    videoDescription.icon,
                    playerControl.position,
                    playerControl.duration,
                    playerControl.volume,
                    playerControl.isPlaying,
                    currentItem.quality,
                    currentItem.width,
                    currentItem.height,
                    metaTags,
                    facebookId,
                    facebookScope
            )
        }
    }

    /**
     * Every status is stored, but only a loaded one records the profile and permissions and asks
     * whether the current video is bookmarked.
     */
    fun onEvent(event: AuthenticatedEvent) {
        authStatus = event.status

        if (authStatus == SocialBaseEvent.STATUS_LOADED) {
            profile = event.profile
            // A null list from the event becomes empty, so later permission checks see no contexts
            // instead of null.
            securityContexts = event.securityContexts ?: listOf()
            eventBus.post(BookmarksRequestEvent(
                    BookmarksRequestEvent.REQUEST_CHECK_BOOKMARK,
                    0,
                    uid,
                    null
            ))
        }
    }

    /**
     * Results are handled only while a comment send is tracked and the bundle carries the same
     * requestId; a missing id reads as -1 and never matches.
     */
    fun onEvent(event: SocialSendResourceResultEvent) {
        if (commentRequestId != -1 && commentRequestId == event.bundle.getInt("requestId", -1)) {
            HLog.d(TAG, "SocialReactionEvent, status: ${event.status}")

            when (event.status) {
                SocialBaseEvent.STATUS_LOADED -> {
                    // The total is raised by one only when the timeline accepts the comment, so
                    // the timeline and the controls show the same count.
                    if (timelineFragment.addComment(event.bundle, profile)) {
                        val commentsCount = remoteControls.commentsTotal + 1
                        timelineFragment.setTotalCount(commentsCount)
                        remoteControls.commentsTotal = commentsCount
                    }
                    commentRequestId = -1
                }
                // commentRequestId is deliberately left set here so that the result of a resend
                // from onUpdate is still recognised.
                SocialBaseEvent.STATUS_FAILED -> pendingCommentBundle = event.bundle
                SocialBaseEvent.STATUS_NOT_AUTHORIZED -> commentRequestId = -1
            }
        }
    }

    /**
     * Recounts the reaction total for this video from a summary event and pushes it to the
     * controls.
     */
    fun onEvent(event: SocialSummaryReactionsEvent) {
        val resourceUid = event.bundle?.getString("resourceid", null)

        // Summaries without a resource id, or for another resource, are ignored.
        if (TextUtils.isEmpty(resourceUid)) {
            return
        }

        if (resourceUid != uid) {
            return
        }

        if (event.status == SocialBaseEvent.STATUS_LOADED) {
            var reactionsCount = 0
            // Only types listed in SocialConstants.EMOTIONS_TAGS and "like" (the reactions button's
            // type) are counted, each at most once. A null reactions list leaves the count at 0.
            event.reactions?.forEach { item ->
                val type = item.type

                // The break stops at the first matching tag, so an item adds its count once even
                // if its type appears more than once in the combined tags. Example: like with
                // count 3 plus an unlisted type with count 5 gives 3.
                for (emotionTag in SocialConstants.EMOTIONS_TAGS + SocialConstants.EMOTION_LIKE_TAG) {
                    if (emotionTag == type) {
                        reactionsCount += item.count
                        break
                    }
                }
            }

            HLog.d(TAG, "setReactionsCount: $reactionsCount")

            remoteControls.reactionsCount = reactionsCount
        }
    }

    /**
     * Opens the composer or the full comments list, and in all cases pauses playback.
     */
    fun onEvent(event: RemoteVideoCommentsActionEvent) {
        val action = event.action

        when (action) {
            RemoteVideoCommentsActionEvent.ACTION_COMPOSE_COMMENT -> {
                // Without a loaded login, the user is sent to authentication instead of the
                // composer. With a login that lacks permission, only a notification is shown.
                if (authStatus == SocialBaseEvent.STATUS_LOADED) {
                    if (AuthenticationHelpers.canComment(securityContexts)) {
                        val newCommentScene =
                                NewCommentScene(sceneManager, resourcesManager, soundManager)

                        newCommentScene.setListener(this)
                        showDialogue(newCommentScene, false)
                    } else {
                        sceneManager.addNotification("Only authenticated user can add comments")
                    }
                } else {
                    eventBus.post(SocialAuthRequestEvent())
                }
            }
            // The list scene needs only the video uid to know whose comments to show.
            RemoteVideoCommentsActionEvent.ACTION_EXPAND_COMMENTS -> {
                val scene = CommentsListScene(sceneManager, resourcesManager, soundManager)

                scene.uid = uid
                showDialogue(scene, false)
            }
        }

        // This runs after either action and also for any other action value, because it sits
        // outside the when.
        playerControl.onPause()
    }

    /**
     * A loaded total updates both the controls badge and the timeline, so both show the same
     * number.
     */
    fun onEvent(event: SocialCommentsEvent) {
        if (event.status == SocialBaseEvent.STATUS_LOADED) {
            val total = event.total
            remoteControls.setCommentsTotal(total)
            timelineFragment.setTotalCount(total)
        }
    }

    /**
     * Only the answer to the latest timeline request is used; results for older or unrelated
     * requests are dropped.
     */
    fun onEvent(event: SocialCommentsTimelineEvent) {
        val bundle = event.bundle
        val requestId = bundle?.getInt("requestId", -1) ?: -1

        if (requestId != timelineRequestId) {
            return
        }

        val status = event.status

        // While the status is still loading, the id is kept so later events for the same request
        // still match; any other status ends the request.
        if (status != SocialBaseEvent.STATUS_LOADING) {
            timelineRequestId = -1
        }

        when (status) {
            SocialBaseEvent.STATUS_LOADED -> remoteControls.commentsTotal =
                    event.total
        }
    }

    /**
     * Keeps the bookmark button in step with the server state.
     */
    fun onEvent(event: BookmarkStatusReceivedEvent) {
        if (HLog.isAvailable()) {
            HLog.d(TAG, "BookmarkStatusReceivedEvent: ${event.status}  ${event.isBookmarkCheckedState}")
        }
        when (event.status) {
            SocialBaseEvent.STATUS_LOADED -> remoteControls.bookmarkActive = event
                    .isBookmarkCheckedState

            SocialBaseEvent.STATUS_FAILED -> HLog.d(TAG, "Fail on bookmark status in control fragment")

            SocialBaseEvent.STATUS_NOT_AUTHORIZED -> {
                val request = event.request
                val requestMean = request.requestMean

                // A check request that is not authorised is dropped quietly; only add and remove
                // requests send the user to authentication.
                if (requestMean == BookmarksRequestEvent.REQUEST_ADD_BOOKMARK || requestMean == BookmarksRequestEvent.REQUEST_REMOVE_BOOKMARK) {
                    eventBus.post(SocialAuthRequestEvent())
                }
            }
        }
    }

    /**
     * The panel flag is stored and applied before the base class handles the rest of the
     * configuration.
     */
    override fun onEvent(event: RemoteVideoPlayerConfigurationEvent) {
        commentPanelShown = event.isCommentPanelShownByDefault
        updateCommentsVisibility()

        super.onEvent(event)
    }

    /**
     * super.onCreate runs first so that controlsFragment has its size and top before the other
     * fragments are laid out against it.
     */
    override fun onCreate() {
        super.onCreate()

        remoteControls.setListener(this)

        val progressWidth = controlsFragment.progressWidth

        // The 5000 interval matches the interval requested in requestComments.
        timelineFragment.setMarkerSize(0.5f)
        timelineFragment.setInterval(5000)
        timelineFragment.setSize(progressWidth, 1f)

        // Sits directly on top of the controls: y is controls top minus its own height, and x is
        // minus half the progress width, for example -4 for a width of 8.
        timelineFragment.setPosition(
                -progressWidth / 2f,
                controlsFragment.top - timelineFragment.height,
                0f
        )
        timelineFragment.setSortIndex(20)
        addControl(timelineFragment)

        reactionsFragment.setSize(progressWidth, 3f)
        // Same placement rule as the timeline, but moved to z -0.5 and three units tall.
        reactionsFragment.setPosition(
                -progressWidth / 2f,
                controlsFragment.top - reactionsFragment.height + 0f,
                -0.5f
        )
        reactionsFragment.setResourceUid(uid)
        reactionsFragment.setSortIndex(20)
        // Starts fully transparent; onReactionsClicked and updateCommentsVisibility treat alpha 0
        // as hidden.
        reactionsFragment.alpha = 0f
        reactionsFragment.setResourceInfoProvider(this)
        reactionsFragment.setAutocloseEnabled(true)
        reactionsFragment.setHintSize(2.6f, 1.2f)
        reactionsFragment.setHintTextSize(26f)
        reactionsFragment.setReactionsListListener(this)
        addControl(reactionsFragment)

        // Shows the user's earlier reaction stored on the description.
        remoteControls.activeReaction = videoDescription.myReaction

        updateCommentsVisibility()
    }

    /**
     * Called on each update; it first checks for the end of playback, then advances the timeline
     * and handles a failed comment.
     */
    override fun onUpdate(timeMs: Long) {
        // Recommendations open only when no dialogue is current, so a dialogue that is already
        // showing is not stacked with another one.
        if (ended && !hasCurrentDialogue()) {
            showRecommendations()
        }

        super.onUpdate(timeMs)

        val videoDuration = playerControl.duration
        val currentPosition = playerControl.position

        timelineFragment.setProgress(currentPosition, videoDuration)

        // Copied to a local value and cleared before the alert is built, so a later failure can
        // set a new bundle without losing this one.
        val b = pendingCommentBundle

        if (b != null) {
            pendingCommentBundle = null
            val alertScene =
                    AlertDialogueScene(sceneManager, resourcesManager, soundManager)

            alertScene.setTitle(getString(R.string.title_warning))
            alertScene.setMessage(getString(R.string.error_cant_send_comment))
            alertScene.setConfirmation(true)
            alertScene.setResultListener(object : AlertDialogueScene.OnAlertResultListener {
                override fun confirm() {
                    // Resends the same bundle, which still carries the original requestId, so the
                    // result is matched by onEvent(SocialSendResourceResultEvent).
                    eventBus.post(SocialRequestEvent(
                            SocialRequestEvent.REQUEST_SEND_RESOURCE,
                            0,
                            b
                    ))
                    logClickAction("Resend composed comment")
                }

                override fun cancel() {
                    // Cancelling stops tracking, so a late result for this comment is ignored.
                    commentRequestId = -1
                }
            })

            showDialogue(alertScene, false)
        }
    }

    /**
     * Resetting the ids means results for earlier requests no longer match after the scene is
     * destroyed.
     */
    override fun onDestroy() {
        timelineRequestId = -1
        commentRequestId = -1
        super.onDestroy()
    }

    /**
     * Toggles the user's like and the reactions list at the same time. Hidden list and no
     * reaction: the list opens and the reaction becomes "like". Otherwise the list is hidden, and
     * the reaction is either cleared or set to "like" depending on whether one was active.
     */
    override fun onReactionsClicked() {
        if (profile != null && AuthenticationHelpers.canVote(securityContexts)) {
            val show = reactionsFragment.alpha == 0f
            var activeReaction = remoteControls.activeReaction

            HLog.d(TAG, "onReactionsClicked(), alpha: ${reactionsFragment.alpha}")

            if (show && TextUtils.isEmpty(activeReaction)) {
                HLog.d(TAG, "onReactionsClicked(), try to show")
                reactionsFragment.show()
            } else {
                HLog.d(TAG, "onReactionsClicked(), try to hide")
                reactionsFragment.hide()
            }

            if (TextUtils.isEmpty(activeReaction)) {
                activeReaction = "like"
                remoteControls.activeReaction = activeReaction
                reactionsFragment.updateReactionStatus(true, activeReaction)
                updateLocalReaction(activeReaction)
            } else {
                remoteControls.activeReaction = ""
                reactionsFragment.updateReactionStatus(false, activeReaction)
                updateLocalReaction("")
            }

            // Opening the reactions list hides the comments panel, which keeps the two overlays
            // from showing together.
            if (commentPanelShown && show) {
                commentPanelShown = false
                updateCommentsVisibility()
            }
        } else {
            sceneManager.addNotification("Only authenticated user can leave reactions")
        }
    }

    /**
     * Each press flips the panel; updateCommentsVisibility also hides the reactions list when the
     * panel turns on.
     */
    override fun onCommentsClicked() {
        commentPanelShown = !commentPanelShown
        updateCommentsVisibility()
    }

    override fun onQualityClicked() {
        showStreamsMenu()
        logClickAction("Show formats")
    }

    /**
     * The request is chosen from the state before the click, and the button flips at once without
     * waiting for the server. Without a loaded login, nothing changes and authentication is
     * requested.
     */
    override fun onBookmarkClicked(state: Boolean) {
        actionTracker.logAction("VR_Video_PlayerControls", Bundle().also {
            it.putString("ActionClicked", "Bookmark")
            it.putBoolean("BookmarkSet", state)
        })

        if (authStatus == SocialBaseEvent.STATUS_LOADED) {
            val bookMarkTag =
                    if (remoteControls.bookmarkActive) BookmarksRequestEvent.REQUEST_REMOVE_BOOKMARK else BookmarksRequestEvent.REQUEST_ADD_BOOKMARK
            val payloadData = buildPayloadData()
            eventBus.post(BookmarksRequestEvent(
                    bookMarkTag,
                    0,
                    uid,
                    null,
                    payloadData
            ))

            remoteControls.setBookmarkActive(!remoteControls.bookmarkActive)
        } else {
            eventBus.post(SocialAuthRequestEvent())
        }
    }

    /**
     * Each stream update starts a new timeline request, which replaces timelineRequestId and makes
     * older results stale.
     */
    override fun onUpdateStream() {
        requestComments()
    }

    override fun onReactionsListClosed() {
    }

    override fun onZoomChanged(value: Float) {
        logClickAction("Change zoom")
        playerControl.setZoom(value)
    }

    /**
     * Empty text or an empty video uid sends nothing. Otherwise a new id from the shared counter
     * is tracked as commentRequestId and put in the bundle, with the message and emoji nested
     * under "payloads".
     */
    override fun onCommentComposed(text: String, emotion: String?) {
        if (!TextUtils.isEmpty(text)) {
            val uid = this.uid

            if (!TextUtils.isEmpty(uid)) {
                val bundle = Bundle()

                commentRequestId = RemoteResourceHelpers.nextId.incrementAndGet()
                bundle.putInt("requestId", commentRequestId)
                bundle.putString("resourceid", uid)
                bundle.putString("type", "comments")

                val payloadBundle = Bundle()

                fillVideoInfo(payloadBundle)
                payloadBundle.putString("message", text)
                payloadBundle.putString("emoji", emotion)

                bundle.putBundle("payloads", payloadBundle)
                eventBus.post(SocialRequestEvent(
                        SocialRequestEvent.REQUEST_SEND_RESOURCE,
                        0,
                        bundle
                ))
                logClickAction("Comment composed")
            }
        }
    }

    /**
     * The count changes by one per call even when payloads is null: an add raises it and a removal
     * lowers it, so 4 becomes 5 or 3.
     */
    override fun onRequestResourceInfo(payloads: Bundle?, isAdd: Boolean, emotion: String) {
        payloads?.let {
            fillVideoInfo(it)
            it.putString("emoji", emotion)
        }

        remoteControls.reactionsCount += if (isAdd) 1 else -1
    }

    /**
     * Runs after the base update, so the quality badge reflects the stream that is now selected.
     */
    override fun update() {
        super.update()
        remoteControls.setQuality(streamQualityLevel)
    }

    /**
     * Stores the chosen reaction on the description and in the controls; if the previous reaction
     * was "like", its entry in the list is switched off.
     */
    override fun onReactionSelected(reactionTag: String) {
        actionTracker.logAction("VR_Video_PlayerControls", Bundle().also {
            it.putString("ActionClicked", "Reactions")
            it.putString("ReactionTag", reactionTag)
        })

        videoDescription.myReaction = reactionTag
        val activeReaction = remoteControls.activeReaction

        remoteControls.activeReaction = reactionTag

        if (TextUtils.equals(activeReaction, "like")) {
            reactionsFragment.updateReactionStatus(false, activeReaction)
        }
    }

    /**
     * The two overlay fragments follow the scene's visibility together with the base controls.
     */
    override fun updateVisible(visible: Boolean) {
        super.updateVisible(visible)

        reactionsFragment.setVisible(visible)
        timelineFragment.setVisible(visible)
    }

    /**
     * Opens an end-of-video dialogue with 18 suggestions; choosing one switches to it in place,
     * and the replay button restarts the current video.
     */
    private fun showRecommendations() {
        val bundle = Bundle()

        fillVideoInfo(bundle)

        val scene = RecommendationsScene(sceneManager, resourcesManager, soundManager)
        scene.setEventBus(eventBus)
        scene.setWatchedVideoUid(uid)
        scene.setWatchedVideoDescription(videoDescription)
        scene.setQuantityToRecommend(18)
        scene.setOnRemoteVideoClickListener(object : OnRemoteVideoClickListener {
            override fun onRemoteVideoSelected(description: RemoteVideoItemDescription?) {
                scene.dismiss()
                switchVideo(description)
            }
        })
        scene.setOnReplyClickListener(object : OnControlClick {
            override fun click(control: Control?) {
                scene.dismiss()
                replayFromStart()
            }
        })

        showDialogue(scene, false)
    }

    /**
     * Order matters: playback is stopped and the player released before the streams are cleared
     * and streamIndex is reset to -1. After that, the new description sets the mode, the fragments
     * are reset and the reactions, bookmark state and video are requested again. A null
     * description does nothing.
     */
    private fun switchVideo(description: RemoteVideoItemDescription?) {
        if (description != null) {
            stopVideo()
            playerControl.releasePlayer()
            streamsList.clear()
            streamIndex = -1

            videoDescription = description
            // The source video type is passed so that the recommended video's mode can fall back
            // to its default.
            mode = SearchResultScene.playerMode(description, sourceVideoType)

            timelineFragment.clear()
            remoteControls.clear()
            reactionsFragment.clear()
            reactionsFragment.setResourceUid(uid)
            reactionsFragment.requestReactions()

            remoteControls.activeReaction = description.myReaction
            // The button is reset to not bookmarked until the check request posted below answers.
            remoteControls.setBookmarkActive(false)

            eventBus.post(BookmarksRequestEvent(
                    BookmarksRequestEvent.REQUEST_CHECK_BOOKMARK,
                    0,
                    uid,
                    null
            ))
            requestVideo()
        }
    }

    private fun replayFromStart() {
        // Seeks to the start, and resumes only if playback was paused, so a playing video is not
        // started twice.
        playerControl.updateStreamPosition(0.0)

        if (!playerControl.isPlaying) {
            playerControl.onPlay()
        }
    }

    /**
     * With no streams, no menu opens.
     */
    private fun showStreamsMenu() {
        if (!streamsList.isEmpty()) {
            val dialogue = StreamsMenuScene(sceneManager, resourcesManager, soundManager)

            dialogue.setSize(18f, 18f)
            dialogue.setStreams(streamsList, streamIndex)
            dialogue.setListener(object : StreamsMenuScene.OnStreamMenuListener {
                override fun onStreamSelected(index: Int) {
                    // The stream is changed only when a different index is picked, but the skybox
                    // and range are refreshed on every selection.
                    if (streamIndex != index) {
                        selectStream(index)
                        update()
                    }

                    updateSkybox()
                    updateRange(true)
                }
            })

            showDialogue(dialogue, false)
        }
    }

    /**
     * Posts a comments-timeline request filtered to comments, in 5000 steps to match the timeline,
     * and records its id so only this request's answer is used.
     */
    private fun requestComments() {
        val bundle = Bundle(3)

        timelineRequestId = RemoteResourceHelpers.nextId.incrementAndGet()
        bundle.putInt("requestId", timelineRequestId)
        bundle.putInt("interval", 5000)
        bundle.putString("resourceid", uid)
        bundle.putString("filter", "type:comment")
        eventBus.post(SocialRequestEvent(
                SocialRequestEvent.REQUEST_COMMENTS_TIMELINE,
                0,
                bundle
        ))
    }

    private fun updateLocalReaction(reaction: String) {
        videoDescription.myReaction = reaction
    }

    /**
     * Showing the panel also hides the reactions list if it is visible; hiding the panel leaves
     * the reactions list as it is.
     */
    private fun updateCommentsVisibility() {
        timelineFragment.setTargetAlpha(if (!commentPanelShown) 0f else 1f)
        if (commentPanelShown && reactionsFragment.alpha != 0f) {
            reactionsFragment.hide()
        }
        remoteControls.setCommentsActive(commentPanelShown)
    }

    companion object {
        private val TAG = VideoPlayerScene::class.java.simpleName
    }
}
