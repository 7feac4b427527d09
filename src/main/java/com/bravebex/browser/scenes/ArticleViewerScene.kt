/*
 * Shows one article in the browser and keeps its bookmark button in step with the social service
 * over the shared event bus. The article must be set before onCreate, which registers the scene
 * for events and loads the article URL. onDestroy unregisters. Authentication arrives as an
 * AuthenticatedEvent, and only once it reports STATUS_LOADED can the button toggle a bookmark or
 * ask for its state. Each status check takes a fresh id from a shared counter, and a reply is
 * applied only when its id matches the latest one, so stale answers are dropped.
 */
package com.bravebex.browser.scenes

import android.os.Bundle

import com.bravebex.BravebexContext
import com.bravebex.common.utils.HLog
import com.bravebex.remote.services.data.RemoteVideoItemDescription

import de.greenrobot.event.EventBus

import `in`.bravebex.browser.R
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.BookmarkStatusReceivedEvent
import `in`.bravebex.social.events.BookmarksRequestEvent
import `in`.bravebex.social.events.SocialBaseEvent

class ArticleViewerScene(bravebexContext: BravebexContext) : BrowserScene(bravebexContext) {
    /**
     * Set through setArticle. While it is null, onCreate, the home button and the bookmark button
     * do nothing, and articleInfo returns null.
     */
    private var article: RemoteVideoItemDescription? = null
    private val eventBus: EventBus
    /**
     * Id of the pending status check, taken from SocialConstants.mNextId. It is reset to 0 once a
     * matching reply has a status other than STATUS_LOADING.
     */
    private var bookmarkRequestId: Int = 0
    // 1 means the user is authenticated
    private var authStatus = 0
    /**
     * Null means the state is still unknown. updateBookmarkButton asks the service only in that
     * case, and a click treats null like false, so it adds the bookmark.
     */
    private var bookmarkActive: Boolean? = null

    init {
        this.eventBus = bravebexContext.eventBus
    }

    override fun onCreate() {
        super.onCreate()
        try {
            if (!eventBus.isRegistered(this)) {
                // Sticky registration delivers any AuthenticatedEvent that was posted as sticky
                // right away, so authStatus is set without waiting for a new login event.
                eventBus.registerSticky(this)
            }
        } catch (e: Exception) {
            HLog.e(TAG, e)
        }

        if (article != null) {
            if (article!!.url != null) {
                loadUrl(article!!.url!!, true)
            }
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
        if (article != null) {
            HLog.w(TAG, "onBookmarkButtonClick: " + state + "  " + authStatus + "  schemeId: " + article!!.schemeId)
            if (article!!.schemeId.isNullOrEmpty()) {
                HLog.w(TAG, "schemeId is null, can't save " +
                        "bookmark")
            } else {
                val data = Bundle()
                data.putString("ActionClicked", "Bookmark")
                data.putBoolean("BookmarkSet", state)
                sceneManager.actionTracker.logAction("VR_Browser_Controls", data)

                if (authStatus == SocialBaseEvent.STATUS_LOADED) {
                    // 120 removes the bookmark, 110 adds it
                    val cmd: Int
                    // The toggle follows the scene's own bookmarkActive, not the state argument,
                    // which is only logged and tracked. The header shows the new state before the
                    // service replies.
                    if (bookmarkActive == true) {
                        bookmarkActive = false
                        cmd = BookmarksRequestEvent.REQUEST_REMOVE_BOOKMARK
                    } else {
                        bookmarkActive = true
                        cmd = BookmarksRequestEvent.REQUEST_ADD_BOOKMARK
                    }
                    headerFragment.setBookmarkActive(bookmarkActive == true)
                    eventBus.post(BookmarksRequestEvent(cmd, 0, article!!.schemeId, articleInfo))
                    // The check that follows the change lets the service's reply set the button to
                    // the stored state.
                    requestBookmarkStatus()
                } else {
                    sceneManager.addNotification(getString(R.string.auth_status_not_loaded))
                }
            }
        }
    }

    override fun onHomeButtonClick() {
        if (article != null) {
            if (article!!.url != null) {
                loadUrl(article!!.url!!, true)
            }
        }
    }

    /**
     * EventBus finds this handler by its method name and calls it for each AuthenticatedEvent. Any
     * status other than STATUS_LOADED blocks bookmark clicks until a later event reports it.
     */
    fun onEvent(event: AuthenticatedEvent) {
        authStatus = event.status
        if (authStatus == SocialBaseEvent.STATUS_LOADED) {
            updateBookmarkButton()
        }
    }

    override fun onUpdateUrl(url: String) {
        super.onUpdateUrl(url)
        // Runs on every URL change, because leaving the first page switches the header from
        // bookmark to home.
        updateBookmarkButton()
    }

    private fun requestBookmarkStatus() {
        // A new id on every call makes replies to earlier checks fail the match in the
        // BookmarkStatusReceivedEvent handler.
        bookmarkRequestId = SocialConstants.mNextId.incrementAndGet()

        if (article != null) {
            val schemeId = article!!.schemeId
            if (schemeId != null) {
                // 100 asks for the bookmark status
                eventBus.post(BookmarksRequestEvent(BookmarksRequestEvent.REQUEST_CHECK_BOOKMARK, bookmarkRequestId, schemeId, null))
            }
        }
    }

    private fun updateBookmarkButton() {
        // When the webview can go back, another page is showing, so home is offered (it reloads
        // article.url) instead of the bookmark.
        if (webview?.canGoBack() == true) {
            isBookmarksAvailable = false
            isHomeAvailable = true
        } else {
            isBookmarksAvailable = true
            isHomeAvailable = false
            if (bookmarkActive == null && authStatus == SocialBaseEvent.STATUS_LOADED) {
                requestBookmarkStatus()
            }
        }
    }

    fun onEvent(event: BookmarkStatusReceivedEvent) {
        if (HLog.isAvailable()) {
            HLog.d(TAG, "BookmarkStatusReceivedEvent: " + event.status +
                    "  " + event.isBookmarkCheckedState())
        }
        // Replies carrying any other id are ignored. For example, after two quick clicks, only the
        // reply with the second id updates the button.
        if (event.requestIdentity == bookmarkRequestId) {
            when (event.status) {
                SocialBaseEvent.STATUS_LOADED -> {
                    bookmarkActive = event.isBookmarkCheckedState()
                    headerFragment.setBookmarkActive(event.isBookmarkCheckedState())
                }

                SocialBaseEvent.STATUS_FAILED -> HLog.d(TAG, "Fail on bookmark status in control fragment")
            }

            // any status other than 0 finishes the request
            if (event.status != SocialBaseEvent.STATUS_LOADING) {
                bookmarkRequestId = 0
            }
        }
    }

    fun getArticle(): RemoteVideoItemDescription? {
        return article
    }

    fun setArticle(article: RemoteVideoItemDescription?) {
        this.article = article
    }

    /**
     * Payload sent with an add or remove request. It holds the article's fields for the social
     * service and leaves out each null field. It is null when there is no article or no schemeId.
     */
    private val articleInfo: Bundle?
        get() {
            if (article == null) return null

            HLog.d(TAG, "getArticleInfo $article")
            if (article!!.schemeId.isNullOrEmpty()) {
                return null
            } else {
                val result = Bundle()

                result.putString("uid", article!!.schemeId)
                if (article!!.metaTags != null) {
                    result.putStringArray("metaTags", article!!.metaTags!!.toTypedArray())
                }
                if (article!!.title != null) {
                    result.putString("title", article!!.title)
                }
                if (article!!.url != null) {
                    result.putString("url", article!!.url)
                }
                if (article!!.icon != null) {
                    result.putString("icon", article!!.icon)
                }
                if (article!!.author != null) {
                    result.putString("author", article!!.author)
                }
                if (article!!.description != null) {
                    result.putString("description", article!!.description)
                }

                if (article!!.source != null) {
                    result.putParcelable("source", article!!.source)
                }

                if (article!!.categories != null) {
                    result.putStringArray("categories", article!!.categories!!.toTypedArray())
                }

                // A created value of 0 counts as unset and leaves pubDate out.
                if (article!!.created != 0L) {
                    result.putLong("pubDate", article!!.created)
                }

                return result
            }
        }

    companion object {
        private const val TAG = "ArticleViewerScene"
    }
}
