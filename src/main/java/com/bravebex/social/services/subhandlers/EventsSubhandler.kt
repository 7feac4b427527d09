/*
 * Serves three social requests taken from the event bus: a page of activity events, a page of
 * stop-watch log history, and marking one event as read. handle routes each SocialRequestEvent by
 * its requestMean to one private method. That method reads its options from the request bundle,
 * checks the token from the base class, calls the server and posts result events back on the same
 * EventBus. The events and log-history paths post a LOADING event before the call and then one
 * LOADED or FAILED event carrying the parsed list and the X-Total-Count header value. The read
 * path posts nothing and only logs.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.getHeaderValue
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.social.utils.ServerTimeUtils

import de.greenrobot.event.EventBus

import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialEventsEvent
import `in`.bravebex.social.events.SocialLogHistoryEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.EventItem
import `in`.bravebex.social.model.LogHistoryItem
import `in`.bravebex.social.services.network.ApiRequestBuilder
import `in`.bravebex.social.services.network.Tools

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * eventBus is used both to report progress and results; tokenProvider goes to the base class,
 * whose token property each request method reads afresh.
 */
internal class EventsSubhandler(val eventBus: EventBus, tokenProvider: IAuthDataProvider) : SocialSubhandler(tokenProvider) {

    /**
     * These three means match the branches of handle one for one.
     */
    override val identitiesCanHandle = listOf(SocialRequestEvent.REQUEST_EVENTS,
            SocialRequestEvent.REQUEST_READ_EVENT,
            SocialRequestEvent.REQUEST_LOG_HISTORY)

    override fun handle(event: SocialRequestEvent) {
        // A requestMean outside these three matches no branch and is ignored without any posted
        // event.
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_EVENTS -> requestEvents(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_READ_EVENT -> requestReadEvent(event.bundle)
            SocialRequestEvent.REQUEST_LOG_HISTORY -> requestLogHistory(event.bundle, event.requestIdentity)
        }
    }

    private fun requestLogHistory(bundle: Bundle, requestId: Int) {
        val profileToken = token
        // TextUtils.isEmpty treats null and "" alike, so either posts only NOT_AUTHORIZED and
        // makes no request.
        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(SocialLogHistoryEvent(requestId, SocialBaseEvent.STATUS_NOT_AUTHORIZED))
        } else {
            eventBus.post(SocialLogHistoryEvent(requestId, SocialBaseEvent.STATUS_LOADING))
            var logHistory: List<LogHistoryItem>? = null
            var totalCount = 0

            // Bundle.getInt returns 0 for a missing key, so absent paging arrives as 0 and is
            // echoed back unchanged in the result event.
            val page = bundle.getInt("page")
            val perPage = bundle.getInt("per_page")
            try {
                val builder = ApiRequestBuilder.create(Constants.rootUrl)
                        .forResource("stop-watches")
                        .withUserToken(profileToken)
                        .withParameter("sort", bundle.getString("sort", "-created"))
                        .withOptionalParameter("filter", bundle.getString("filter", null))
                        .withOptionalParameter("page", page.toString())
                        .withOptionalParameter("per_page", perPage.toString())
                        .verb("GET")

                val result = builder
                        .contentJson()
                        .execute()
                if (result.successWithContent()) {
                    if (HLog.isAvailable()) {
                        HLog.d(TAG, String.format(Locale.ENGLISH, "requestLogHistory: %d %s %s",
                                result.responseStatus,
                                builder.url,
                                result.responseText))
                    }
                    // A missing header gives 0, while a non-numeric one throws here before
                    // parsing, so the catch leaves logHistory null and FAILED is posted.
                    totalCount = result.getHeaderValue("X-Total-Count")?.toInt() ?: 0
                    logHistory = parseLogHistory(result.responseText)
                }
            } catch (ex: Exception) {
                HLog.e(TAG, ex)
            }

            // Status depends only on whether logHistory was assigned. An empty JSON array still
            // gives LOADED with an empty list, while a non-success result or any exception gives
            // FAILED.
            eventBus.post(SocialLogHistoryEvent(requestId,
                    if (logHistory == null) SocialBaseEvent.STATUS_FAILED else SocialBaseEvent.STATUS_LOADED,
                    totalCount,
                    page,
                    perPage,
                    logHistory))
        }
    }

    /**
     * Marks one event read by POSTing to events/{eventId}/read; the outcome is only logged, and an
     * empty token skips the call silently.
     */
    private fun requestReadEvent(bundle: Bundle) {
        try {
            val profileToken = token
            if (!TextUtils.isEmpty(profileToken)) {
                val result = ApiRequestBuilder.create(Constants.rootUrl)
                        .forResource("events")
                        .forResource(bundle.getString("eventId"))
                        .forResource("read")
                        .withUserToken(profileToken)
                        .verb("POST")
                        .contentJson()
                        .execute()
                if (result.successWithContent()) {
                    HLog.d(TAG, "requestRead: " + result.responseStatus + "  " + result.responseText)
                } else {
                    HLog.d(TAG, "result or result.data is null")
                }

            }
        } catch (ex: Exception) {
            HLog.e(TAG, "Error in requestRead: " + ex.message)
        }

    }

    private fun requestEvents(bundle: Bundle, requestId: Int) {
        var events: ArrayList<EventItem>? = null
        HLog.d(TAG, "requestEvents")
        val profileToken = token
        HLog.d(TAG, "requestEvents,  has profileToken: ${profileToken != null}")

        // Scope defaults to public, which is the only scope allowed to proceed without a token.
        val scope = bundle.getInt("scope", SocialConstants.EVENTS_SCOPE_PUBLIC)

        // Only a null token blocks non-public scopes, and this path posts FAILED without a
        // preceding LOADING. An empty token passes this check but gets no Authorization header
        // below.
        if (profileToken == null && scope != SocialConstants.EVENTS_SCOPE_PUBLIC) {
            eventBus.post(SocialEventsEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
        } else {
            val userId = bundle.getString("userId", "me")
            val sort = bundle.getString("sort", "-created")
            val fields = bundle.getString("fields", "type,payload,created_ts,creator,isRead,isFollowing,target")
            val filter = bundle.getString("filter", null)
            // Page and per_page default to -1 here, unlike the log-history path, and are handed to
            // getEventsUrl as they are.
            val page = bundle.getInt("page", -1)
            val per_page = bundle.getInt("per_page", -1)

            var totalCount = 0

            eventBus.post(SocialEventsEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))
            try {
                // Headers are built by hand because this path uses Tools.fetchData rather than
                // ApiRequestBuilder.
                val headers = Bundle(2)
                headers.putString("Content-type", "application/json")
                if (!TextUtils.isEmpty(profileToken))
                    headers.putString("Authorization", "Bearer " + profileToken)
                val eventUrl = SocialConstants.getEventsUrl(userId, sort, fields, filter, page, per_page, scope)
                HLog.d(TAG, "requestEvents, url: " + eventUrl)
                val result = Tools.fetchData(eventUrl, null, headers)
                // A null result or empty body leaves events null, so FAILED is posted with
                // totalCount 0.
                if (result != null && !TextUtils.isEmpty(result.data)) {
                    // Both clocks are read right after the response, so deltaTs is the server
                    // clock minus the local clock at fetch time.
                    val nowTs = System.currentTimeMillis()
                    val serverTs = ServerTimeUtils.getCurrentServerTime(result)

                    totalCount = result.getHeaderValue("X-Total-Count")?.toInt() ?: 0
                    // For example, a server 5000 ms ahead gives deltaTs 5000, which parseEvents
                    // subtracts to move server timestamps onto the local clock.
                    val deltaTs = serverTs - nowTs
                    HLog.d(TAG, "requestEvents: " + result.data)
                    events = parseEvents(result.data, deltaTs)
                }
            } catch (ex: Exception) {
                HLog.e(TAG, ex)
            }

            // As with log history, an empty array still counts as LOADED; the original request
            // bundle goes back so callers can match the reply.
            val status = if (events != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED
            eventBus.post(SocialEventsEvent(requestId, status, bundle, events, totalCount))
        }
    }

    private fun parseEvents(json: String, deltaTs: Long): ArrayList<EventItem> {
        val events = ArrayList<EventItem>()
        // If a JSONException occurs partway through, it is logged and thrown again, so a
        // malformed item makes the whole request fail rather than yield a partial list.
        try {
            val eventsArray = JSONArray(json)
            val arraySize = eventsArray.length()
            for (i in 0 until arraySize) {
                val eventJson = eventsArray.getJSONObject(i)
                // optString with a null fallback leaves absent ids, types, creators and targets as
                // null instead of failing the item.
                val event = EventItem(eventJson.optString("_id", null))

                event.type = eventJson.optString("type", null)

                val eventCreator = eventJson.optJSONObject("creator")
                if (eventCreator != null) {
                    event.creator = eventCreator.optString("username", null)
                    event.creatorUid = eventCreator.optString("_id", null)
                }
                val eventTarget = eventJson.optJSONObject("target")
                if (eventTarget != null) {
                    event.target = eventTarget.optString("username", null)
                    event.targetUid = eventTarget.optString("_id", null)
                }

                // created_ts is in seconds. For example, 1000 becomes 1,000,000 ms, and with
                // deltaTs 5000 the stored time is 995,000. A missing or zero value is replaced by
                // the current local time.
                var time = eventJson.optLong("created_ts") * 1000
                time = if (time == 0L) System.currentTimeMillis() else time - deltaTs
                event.created = time
                event.payload = Tools.fromJson(eventJson.optJSONObject("payload"), null)
                // Missing isRead and isFollowing flags default to false.
                event.isRead = eventJson.optBoolean("isRead", false)
                event.isFollowing = eventJson.optBoolean("isFollowing", false)
                events.add(event)
            }
        } catch (e: JSONException) {
            HLog.e(TAG, e)
            throw e
        }

        return events
    }

    private fun parseLogHistory(json: String): List<LogHistoryItem> {
        // As in parseEvents, any malformed item throws out of here. The whole page is then lost
        // and status 2 is posted.
        val logHistoryJson = JSONArray(json)
        val arraySize = logHistoryJson.length()
        // Sized to the array length, since every element either becomes one item or aborts the
        // whole parse.
        val logHistory = ArrayList<LogHistoryItem>(arraySize)
        for (i in 0 until arraySize) {
            val logItemJson = logHistoryJson.getJSONObject(i)
            val logItem = parseLogHistoryItem(logItemJson)
            logHistory.add(logItem)
        }
        return logHistory
    }

    @Throws(JSONException::class)
    private fun parseLogHistoryItem(o: JSONObject): LogHistoryItem {

        // payload, targetId, created_ts and payload.title are read with the throwing getters, so
        // any one missing rejects the item; icon and metaTags are optional.
        val payload = o.getJSONObject("payload")
        val id = o.getString("targetId")
        // Unlike event times, this timestamp is passed on as stored, without the ×1000 scaling or
        // the server-clock shift.
        val timestamp = o.getLong("created_ts")
        val title = payload.getString("title")
        val icon = payload.optString("icon", null)
        val metaTags = payload.optJSONArray("metaTags")
        val tags = ArrayList<String>()
        if (metaTags != null) {
            val size = metaTags.length()
            for (i in 0 until size) {
                val tag = metaTags.optString(i)
                // Empty tag strings are dropped, so the tag array can be shorter than metaTags.
                if (!TextUtils.isEmpty(tag)) {
                    tags.add(tag)
                }
            }
        }

        val metaTagsArray = tags.toTypedArray()
        // The whole payload is also converted to a Bundle through the same Tools.fromJson call
        // used for event payloads.
        val payloadBundle = Tools.fromJson(payload, null)
        return LogHistoryItem(id, timestamp, title, icon, metaTagsArray, payloadBundle)
    }
}
