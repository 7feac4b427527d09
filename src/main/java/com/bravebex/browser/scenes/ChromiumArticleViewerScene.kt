/*
 * Shows one remote article in a Chromium-based scene and drives its bookmark toggle through the
 * event bus. Creating the scene registers it for sticky events and loads the article URL, and
 * destroying it unregisters it. Authentication events set authStatus. A bookmark click flips
 * bookmarkActive only while that status is loaded, then updates the header, posts an add or remove
 * request with the article info and asks for the current status. Status replies count only when
 * they carry the latest check id. Moving past the first history entry swaps the bookmark button
 * for the home button.
 */
package com.bravebex.browser.scenes

import android.os.Bundle

import com.bravebex.BravebexContext
import com.bravebex.common.utils.HLog
import com.bravebex.remote.services.data.RemoteVideoItemDescription
import com.bravebex.social.services.models.sources.SourceModel

import de.greenrobot.event.EventBus

import `in`.bravebex.browser.R
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.BookmarkStatusReceivedEvent
import `in`.bravebex.social.events.BookmarksRequestEvent
import `in`.bravebex.social.events.SocialBaseEvent

import org.chromium.content_public.browser.NavigationHistory

class ChromiumArticleViewerScene(bravebexContext: BravebexContext) : ChromiumScene(bravebexContext) {

    private val eventBus: EventBus = bravebexContext.eventBus
    var article: RemoteVideoItemDescription? = null
    private var authStatus = 0

    override fun onCreate() {
        super.onCreate()
        try {
            if (!eventBus.isRegistered(this)) {
                // registerSticky also delivers the most recent sticky events of subscribed types
                // on registration, so status posted that way before this scene existed still
                // reaches onEvent.
                eventBus.registerSticky(this)
            }
        } catch (e: Exception) {
            HLog.e(TAG, e)
        }

        // Set article before onCreate, because a null article or url loads nothing here.
        article?.url?.also {
            loadUrl(it, true)
        }
    }

    override fun onDestroy() {
        try {
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this)
            }
        } catch (e: Exception) {
            HLog.e(TAG, e)
        }

        super.onDestroy()
    }

    override fun onBookmarkButtonClick(state: Boolean) {
        val article = article ?: return

        HLog.w(TAG, "onBookmarkButtonClick: $state  $authStatus  schemeId: ${article.schemeId}")
        // Without a schemeId there is no identity to send with the request, so the click is only
        // logged.
        if (article.schemeId.isNullOrEmpty()) {
            HLog.w(TAG, "schemeId is null, can't save bookmark")

            return
        }

        val bundle = Bundle()
        bundle.putString("ActionClicked", "Bookmark")
        bundle.putBoolean("BookmarkSet", state)
        sceneManager.actionTracker.logAction("VR_Browser_Controls", bundle)

        // Any other auth status leaves bookmarkActive and the header untouched and only shows a
        // notification.
        if (authStatus == SocialBaseEvent.STATUS_LOADED) {
            // is active
            val type: Int
            // A null bookmarkActive, meaning the status is still unknown, counts as not
            // bookmarked, so the first click adds.
            if (bookmarkActive == true) {
                bookmarkActive = false
                type = BookmarksRequestEvent.REQUEST_REMOVE_BOOKMARK
            } else {
                bookmarkActive = true
                type = BookmarksRequestEvent.REQUEST_ADD_BOOKMARK
            }
            headerFragment.setBookmarkActive(bookmarkActive == true)

            eventBus.post(BookmarksRequestEvent(type, 0, article.schemeId, getArticleInfo()))
            // This follow-up check confirms or corrects the state that was just set for the
            // header.
            requestBookmarkStatus()
        } else {
            sceneManager.addNotification(getString(R.string.auth_status_not_loaded))
        }
    }

    override fun onHomeButtonClick() {
        article?.url?.also {
            loadUrl(it, true)
        }
    }

    /**
     * EventBus calls the onEvent methods by parameter type; a loaded status may trigger the first
     * bookmark status check.
     */
    fun onEvent(event: AuthenticatedEvent) {
        authStatus = event.status

        if (authStatus == SocialBaseEvent.STATUS_LOADED) {
            updateBookmarkButton()
        }
    }

    override fun onUpdateUrl(url: String) {
        super.onUpdateUrl(url)

        updateBookmarkButton()
    }

    /**
     * Id of the outstanding check request; 0 means none is pending, and each new check replaces it
     * so earlier replies are ignored.
     */
    private var bookmarkRequestId = 0
    /**
     * The value null means not known yet; updateBookmarkButton requests a status check only while
     * it stays null.
     */
    private var bookmarkActive: Boolean? = null

    private fun requestBookmarkStatus() {
        bookmarkRequestId = SocialConstants.mNextId.incrementAndGet()
        article?.schemeId?.also {
            eventBus.post(BookmarksRequestEvent(BookmarksRequestEvent.REQUEST_CHECK_BOOKMARK, bookmarkRequestId, it, null))
        }
    }

    private fun updateBookmarkButton() {
        val navigationHistory: NavigationHistory? = chromiumControl.navigationHistory

        // For example, entryCount 3 with index 0 is first, but index 2 is not; a missing history
        // also counts as first.
        val isFirst = if (navigationHistory != null) {
            navigationHistory.entryCount <= 1 || navigationHistory.currentEntryIndex <= 0
        } else {
            true
        }

        if (isFirst) {
            isBookmarksAvailable = true
            isHomeAvailable = false
            // A failed reply leaves bookmarkActive null, so the next URL update retries the check.
            if (bookmarkActive == null && authStatus == SocialBaseEvent.STATUS_LOADED) {
                requestBookmarkStatus()
            }
        } else {
            isBookmarksAvailable = false
            isHomeAvailable = true
        }
    }

    fun onEvent(event: BookmarkStatusReceivedEvent) {
        if (HLog.isAvailable()) {
            HLog.d(TAG, "BookmarkStatusReceivedEvent: ${event.status}  ${event.isBookmarkCheckedState}")
        }
        if (event.requestIdentity == bookmarkRequestId) {
            when (event.status) {
                SocialBaseEvent.STATUS_LOADED -> {
                    bookmarkActive = event.isBookmarkCheckedState
                    headerFragment.setBookmarkActive(event.isBookmarkCheckedState)
                }
                SocialBaseEvent.STATUS_FAILED -> HLog.d(TAG, "Fail on bookmark status in control fragment")
            }

            // Loading replies keep the id so that the final loaded or failed reply still matches.
            if (event.status != SocialBaseEvent.STATUS_LOADING) {
                bookmarkRequestId = 0
            }
        }
    }

    /**
     * Returns null without an article or schemeId, so the add or remove request then carries no
     * article info.
     */
    private fun getArticleInfo(): Bundle? {
        val article = article ?: return null

        HLog.d(TAG, "getArticleInfo $article")
        if (article.schemeId.isNullOrEmpty()) {
            return null
        }

        val result = Bundle()

        result.putString("uid", article.schemeId)

        article.metaTags?.also {
            result.putStringArray("metaTags", it.toTypedArray())
        }
        article.title?.also {
            result.putString("title", it)
        }
        article.url?.also {
            result.putString("url", it)
        }
        article.icon?.also {
            result.putString("icon", it)
        }
        article.author?.also {
            result.putString("author", it)
        }
        article.description?.also {
            result.putString("description", it)
        }
        article.source?.also { source: SourceModel ->
            result.putParcelable("source", source)
        }
        article.categories?.also {
            result.putStringArray("categories", it.toTypedArray())
        }
        // A created value of 0 is treated as having no publication date, so pubDate is left out.
        if (article.created != 0L) {
            result.putLong("pubDate", article.created)
        }

        return result
    }

    companion object {
        private const val TAG = "ArticleViewerScene"
    }
}
