/*
 * Handles bookmark requests that arrive as BookmarksRequestEvent objects and answers each one with
 * a result event on the event bus. onEvent first rejects requests when there is no user token,
 * posting a not-authorized result of the event type the caller expects. Otherwise it hands the
 * work to executeOnThread, which dispatches on requestMean to check, add, remove or list
 * bookmarks. Each operation sends a JSON request to the bookmarks resource carrying the user
 * token, and turns any exception into a STATUS_FAILED event instead of throwing it. Listing parses
 * the response array into BookmarkData through the companion parsers and reads the total count
 * from a response header.
 */
package com.bravebex.social.services

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.getHeaderValue
import com.bravebex.social.services.models.sources.SourceModel
import com.bravebex.social.services.parsers.SourceModelParser

import de.greenrobot.event.EventBus

import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.BookmarkStatusReceivedEvent
import `in`.bravebex.social.events.BookmarksReceivedEvent
import `in`.bravebex.social.events.BookmarksRequestEvent
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.services.AuthorizedApiBaseHandler
import `in`.bravebex.social.services.data.BookmarkData
import `in`.bravebex.social.services.network.ApiCollectionParameters
import `in`.bravebex.social.services.network.ApiRequestBuilder
import `in`.bravebex.social.services.network.Tools

import java.util.concurrent.ExecutorService

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BookmarksApiHandler(threadExecutor: ExecutorService, val eventBus: EventBus = EventBus.getDefault()) : AuthorizedApiBaseHandler(threadExecutor) {
    /**
     * Uses a HEAD request, so no body is parsed. Only status 200 counts as bookmarked, and any
     * other status that comes back without an exception reports not bookmarked. An exception
     * reports STATUS_FAILED instead.
     */
    private fun checkBookmark(request: BookmarksRequestEvent, requestId: Int, videoId: String) {
        HLog.d(TAG, "checkBookmark")
        try {
            val checkResponse = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .forResource(RESOURCE)
                    .withUserToken(token)
                    .withParameter("type", "resource")
                    .withParameter("id", videoId)
                    .verb("HEAD")
                    .execute()
            val bookmarked = checkResponse.responseStatus == 200
            eventBus.post(BookmarkStatusReceivedEvent(request, requestId, bookmarked))
        } catch (ex: Exception) {
            HLog.w(TAG, "Error in checkBookmark: " + ex.message)
            eventBus.post(BookmarkStatusReceivedEvent(request, requestId, SocialBaseEvent.STATUS_FAILED, false))
        }
    }

    /**
     * The response from execute is not inspected, so the posted flag is true whenever the request
     * returns without throwing.
     */
    private fun addBookmark(request: BookmarksRequestEvent, requestId: Int, videoId: String) {
        HLog.d(TAG, "addBookmark")
        try {
            val builder = ApiRequestBuilder.createJson(Constants.rootUrl)
                .forResource(RESOURCE)
                .withUserToken(token)
                .withParameter("type", "resource")
                .withParameter("id", videoId)
                .verb("POST")

            // videoData takes priority over bundle when both are set. When neither is set, the
            // POST is sent without a body.
            if (request.videoData != null) {
                HLog.d(TAG, "add VideoData payload")
                builder.withObjectBody(request.videoData)
            } else if (request.bundle != null) {
                HLog.d(TAG, "add Bunde payload")
                builder.withJsonBodyFromBundle(request.bundle)
            } else {
                HLog.d(TAG, "There are no any payload")
            }

            builder.execute()
            eventBus.post(BookmarkStatusReceivedEvent(request, requestId, true))
        } catch (ex: Exception) {
            HLog.w(TAG, "Error in addBookmark: " + ex.message)
            eventBus.post(BookmarkStatusReceivedEvent(request, requestId, SocialBaseEvent.STATUS_FAILED, false))
        }

    }

    /**
     * Sends a DELETE and posts false on success, meaning the video is no longer bookmarked.
     */
    fun removeBookmark(request: BookmarksRequestEvent, requestId: Int, videoId: String) {
        HLog.d(TAG, "removeBookmark")
        try {
            ApiRequestBuilder.createJson(Constants.rootUrl)
                    .forResource(RESOURCE)
                    .withUserToken(token)
                    .withParameter("type", "resource")
                    .withParameter("id", videoId)
                    .verb("DELETE")
                    .execute()
            eventBus.post(BookmarkStatusReceivedEvent(request, requestId, false))
        } catch (ex: Exception) {
            HLog.w(TAG, "Error in removeBookmark: " + ex.message)
            eventBus.post(BookmarkStatusReceivedEvent(request, requestId, SocialBaseEvent.STATUS_FAILED, false))
        }

    }

    /**
     * Called by EventBus for each posted BookmarksRequestEvent while this handler is registered.
     */
    fun onEvent(event: BookmarksRequestEvent) {
        // The token check runs on the calling thread, so a missing token is answered at once
        // without a network request.
        if (token.isNullOrEmpty()) {
            // status 3 is reported when there is no user token
            if (event.requestMean == BookmarksRequestEvent.REQUEST_BOOKMARKS) {
                eventBus.post(BookmarksReceivedEvent(event.requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED, null, null))
            } else {
                eventBus.post(BookmarkStatusReceivedEvent(event, event.requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED, false))
            }
            return
        }

        // The when has no else branch, so an unrecognised requestMean produces no event at all.
        executeOnThread(Runnable {
            when (event.requestMean) {
                BookmarksRequestEvent.REQUEST_CHECK_BOOKMARK -> checkBookmark(event, event.requestIdentity, event.videoId)
                BookmarksRequestEvent.REQUEST_ADD_BOOKMARK -> addBookmark(event, event.requestIdentity, event.videoId)
                BookmarksRequestEvent.REQUEST_REMOVE_BOOKMARK -> removeBookmark(event, event.requestIdentity, event.videoId)
                BookmarksRequestEvent.REQUEST_BOOKMARKS -> getBookmarks(event.requestIdentity, event.collectionParameters)
            }
        })
    }

    /**
     * Posts STATUS_LOADING before the request so listeners can react, then posts either LOADED or
     * FAILED with the same requestId and pageParameters.
     */
    private fun getBookmarks(requestId: Int, pageParameters: ApiCollectionParameters) {
        HLog.d(TAG, "getBookmarks")
        try {
            eventBus.post(BookmarksReceivedEvent(requestId, SocialBaseEvent.STATUS_LOADING, null, pageParameters))
            val bookmarksResponse = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .forResource(RESOURCE)
                    .withUserToken(token)
                    .withParameter("type", "resource")
                    .withParameter("sort", "-created")
                    .withCollectionParameters(pageParameters)
                    .verb("GET")
                    .execute()
            val bookmarks = parseListOfBookmarks(bookmarksResponse.responseText)
            // totalCount stays 0 when the X-Total-Count header is absent; a header of "42" yields
            // 42. A non-numeric header throws NumberFormatException, and the whole request is then
            // reported as failed even though the bookmarks were already parsed.
            var totalCount = 0
            val header = bookmarksResponse.getHeaderValue("X-Total-Count")
            if (header != null) {
                totalCount = Integer.parseInt(header)
            }

            eventBus.post(BookmarksReceivedEvent(requestId, SocialBaseEvent.STATUS_LOADED, bookmarks, pageParameters, totalCount))
        } catch (ex: Exception) {
            HLog.w(TAG, "Error in getBookmarks: " + ex.message)
            eventBus.post(BookmarksReceivedEvent(requestId, SocialBaseEvent.STATUS_FAILED, null, pageParameters))
        }

    }

    companion object {
        private val TAG = BookmarksApiHandler::class.java.simpleName
        /**
         * This is the resource path segment shared by all four requests.
         */
        private var RESOURCE = "bookmarks"

        /**
         * Works in two passes: it first collects every element as a JSONObject, so a non-object
         * element throws before any bookmark is built. An input of "[]" returns an empty list.
         * JSONException propagates to getBookmarks, which reports STATUS_FAILED.
         */
        @Throws(JSONException::class)
        private fun parseListOfBookmarks(json: String): ArrayList<BookmarkData> {
            val jsonArray = JSONArray(json)
            val bookmarks = ArrayList<BookmarkData>(jsonArray.length())
            val sources = ArrayList<JSONObject>(jsonArray.length())

            for (i in 0..jsonArray.length() - 1) {
                val o = jsonArray.getJSONObject(i)
                sources.add(o)
            }

            for (o in sources) {
                val bookmark = parseBookmark(o)
                bookmarks.add(bookmark)
            }

            return bookmarks
        }

        /**
         * Only _id is required and throws if missing. Every other field uses an opt getter,
         * defaulting to an empty string, 0 or false.
         */
        @Throws(JSONException::class)
        private fun parseBookmark(o: JSONObject): BookmarkData {
            val resource = BookmarkData()

            resource.icon = o.optString("icon")
            resource.title = o.optString("title")
            resource.schemeId = o.getString("_id")
            resource.viewCount = o.optInt("viewCount")
            resource.commentCount = o.optInt("commentCount")
            resource.reactionCount = o.optInt("reactionCount")
            resource.ownerFacebookId = o.optString("ownerFacebookId")
            // created_ts is multiplied by 1000, so 1500 becomes 1500000. pubDate and duration are
            // stored unscaled.
            resource.created = o.optLong("created_ts") * 1000
            resource.description = o.optString("description")
            resource.url = o.optString("url")
            resource.author = o.optString("author")
            resource.publicationDate = o.optLong("pubDate")
            resource.duration = o.optLong("duration")
            resource.resourceType = o.optString("type")
            resource.notSafe = o.optBoolean("notSafe")
            resource.payloads = Tools.fromJson(o, null)
            var sourceObject: JSONObject? = o.optJSONObject("source")
            var sourceModel: SourceModel? = null

            // A source that fails to parse is dropped silently, leaving source null while the
            // bookmark is still returned.
            if (sourceObject != null) {
                try {
                    sourceModel = SourceModelParser.parseSource(sourceObject)
                } catch (e: JSONException) {
                }

            }

            resource.source = sourceModel
            val metaTags = ArrayList<String>()
            // When metaTags is absent, the result is an empty array rather than null.
            var jsonArray: JSONArray? = o.optJSONArray("metaTags")
            if (jsonArray != null) {
                for (i in 0..jsonArray.length() - 1) {
                    val value = jsonArray.getString(i)
                    metaTags.add(value)
                }
            }
            resource.metaTags = metaTags.toTypedArray<String>()
            // amounts is indexed in the same order as EMOTIONS_TAGS, with 0 for any tag missing
            // from count, or for every tag when count itself is absent. With three tags and count
            // holding only the second at 5, the result is [0, 5, 0].
            val amounts = IntArray(SocialConstants.EMOTIONS_TAGS.size)
            sourceObject = o.optJSONObject("count")
            if (sourceObject != null) {
                var i = 0
                val len = SocialConstants.EMOTIONS_TAGS.size
                while (i < len) {
                    amounts[i] = sourceObject.optInt(SocialConstants.EMOTIONS_TAGS[i], 0)
                    i++
                }
            }

            resource.reactionsAmounts = amounts
            return resource
        }
    }

}
