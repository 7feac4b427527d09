/*
 * Turns comment requests that arrive as SocialRequestEvent into HTTP fetches, and posts progress
 * and results back on the EventBus. handle sends each request to one of two loaders based on
 * requestMean. Each loader reads its query options from the request bundle, posts a LOADING event,
 * fetches with an optional bearer token, parses the JSON body, and ends with a LOADED or FAILED
 * event that carries the same request id and bundle. The flat loader builds resource items
 * directly, while the timeline loader groups items into intervals and parses each interval with
 * the same per-item parser. Any exception during the fetch or parsing is logged and turns the
 * final event into FAILED.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.utils.HLog
import com.bravebex.social.utils.ServerTimeUtils

import de.greenrobot.event.EventBus

import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialCommentsEvent
import `in`.bravebex.social.events.SocialCommentsTimelineEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.TimelineIntervalItem
import `in`.bravebex.social.services.network.QueryResult
import `in`.bravebex.social.services.network.Tools

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class CommentsSubhandler(val eventBus: EventBus,
                         tokenProvider: IAuthDataProvider
) : SocialSubhandler(tokenProvider) {
    /**
     * These are the request kinds this subhandler claims; handle does nothing for any other
     * requestMean because the when has no else branch.
     */
    override val identitiesCanHandle: List<Int>
        get() = listOf(
            SocialRequestEvent.REQUEST_COMMENTS_TIMELINE,
            SocialRequestEvent.REQUEST_COMMENTS
        )

    override fun handle(event: SocialRequestEvent) {
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_COMMENTS_TIMELINE -> requestCommentsTimeline(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_COMMENTS -> requestComments(event.bundle, event.requestIdentity)
        }
    }

    /**
     * Loads one page of comments for the bundle's resourceid. Listeners always receive a terminal
     * event. If resourceid is null or empty, FAILED is posted at once with no LOADING event;
     * otherwise LOADING is followed by LOADED or FAILED.
     */
    fun requestComments(
        bundle: Bundle,
        requestId: Int
    ) {
            HLog.d(TAG, "requestComments")
            val profileToken = token
            val resourceId = bundle.getString("resourceid", null)
            HLog.d(TAG, "requestComments, resourceId: $resourceId hasToken: ${!TextUtils.isEmpty(profileToken)}")
            if (TextUtils.isEmpty(resourceId)) {
                eventBus.post(SocialCommentsEvent(requestId, SocialBaseEvent.STATUS_FAILED))
                return
            }
            val sort = bundle.getString("sort", null)
            val fields = bundle.getString("fields", null)
            val filter = bundle.getString("filter", null)
            val query = bundle.getString("query", null)
            // Numeric options default to -1 when absent, and they are passed unchanged to the URL
            // builder, which decides how to treat them.
            val page = bundle.getInt("page", -1)
            val per_page = bundle.getInt("per_page", -1)
            val skip = bundle.getInt("skip", -1)
            val limit = bundle.getInt("limit", -1)
            eventBus.post(
                SocialCommentsEvent(
                    requestId,
                    SocialBaseEvent.STATUS_LOADING,
                    bundle
                )
            )
            // Stays null unless parsing completes, so it alone decides between LOADED and FAILED;
            // an empty body also leaves it null and produces FAILED.
            var resources: ArrayList<`in`.bravebex.social.model.ResourceItem>? = null
            var count = 0
            try {
                val headers = Bundle(2)
                headers.putString("Content-type", "application/json")
                // Requests without a token are still sent, just without an Authorization header.
                if (!TextUtils.isEmpty(profileToken)) {
                    headers.putString(
                        "Authorization",
                        "Bearer $profileToken"
                    )
                }
                val commentsUrl: String? = SocialConstants.getSpecialResourcesUrl(
                    resourceId, "comments", sort, fields, filter, page, per_page, query, skip, limit
                )
                HLog.d(TAG, "requestComments, url: $commentsUrl")
                val response: QueryResult = Tools.fetchData(commentsUrl, null, headers)
                if (response.data.isNotEmpty()) {
                    // Sampled after the response has arrived, so the shift is server time minus
                    // local time. For example, a server time of 1,000,500 ms and a local time of
                    // 1,000,000 ms give a shift of 500, which is passed to the parser.
                    val endTime = System.currentTimeMillis()
                    val serverTime = ServerTimeUtils.getCurrentServerTime(response)
                    // A missing or non-numeric X-Total-Count header throws here, before parsing,
                    // so the whole request ends as FAILED with count 0 even when the body itself
                    // was valid.
                    count =
                        Integer.valueOf(response.getHeaderValue("X-Total-Count"))
                    val serverTimeShift = serverTime - endTime
                    HLog.d(TAG, "requestComments: " + response.data)
                    resources = parseResources(response.data, serverTimeShift)
                }
            } catch (e: Exception) {
                HLog.e(TAG, e)
            }
            eventBus.post(
                SocialCommentsEvent(
                    requestId, if (resources != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                    bundle, resources, count
                )
            )
    }

    /**
     * Follows the same flow as requestComments but loads comments grouped into intervals. Here an
     * empty resourceid skips both the LOADING event and the fetch, and falls through to the FAILED
     * post at the end.
     */
    fun requestCommentsTimeline(
        bundle: Bundle,
        requestId: Int
    ) {
            HLog.d(TAG, "requestCommentsTimeline")
            var resources: ArrayList<TimelineIntervalItem?>? = null
            val profileToken = token
            HLog.d(TAG, "requestCommentsTimeline,  hasToken: ${!TextUtils.isEmpty(profileToken)}")
            val resourceId = bundle.getString("resourceid", null)
            val fields = bundle.getString("fields", null)
            val filter = bundle.getString("filter", null)
            val page = bundle.getInt("page", -1)
            val per_page = bundle.getInt("per_page", -1)
            // interval defaults to 500 when absent, unlike page and per_page, which default to -1.
            val interval = bundle.getInt("interval", 500)
            var count = 0
            if (!TextUtils.isEmpty(resourceId)) {
                eventBus.post(
                    SocialCommentsTimelineEvent(
                        requestId,
                        SocialBaseEvent.STATUS_LOADING,
                        bundle
                    )
                )
                try {
                    val headers = Bundle(2)
                    headers.putString("Content-type", "application/json")
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString(
                            "Authorization",
                            "Bearer $profileToken"
                        )
                    }
                    val commentsUrl: String? = SocialConstants.getCommentsTimelineUrl(
                        resourceId, fields, filter, page, per_page, interval
                    )
                    HLog.d(TAG, "requestCommentsTimeline, url: $commentsUrl")
                    val response: QueryResult? = Tools.fetchData(commentsUrl, null, headers)
                    // Unlike requestComments, this check tolerates a null QueryResult or a null
                    // body; either one leaves resources null and produces FAILED.
                    if (response != null && !TextUtils.isEmpty(response.data)) {
                        val endTime = System.currentTimeMillis()
                        val serverTime =
                            ServerTimeUtils.getCurrentServerTime(response)
                        count =
                            Integer.valueOf(response.getHeaderValue("X-Total-Count"))
                        val serverTimeShift = serverTime - endTime
                        HLog.d(TAG, "requestCommentsTimeline: ${response.data}")
                        resources = parseResourcesTimeline(response.data, serverTimeShift)
                    }
                } catch (e: Exception) {
                    HLog.e(TAG, e)
                }
            }
            eventBus.post(
                SocialCommentsTimelineEvent(
                    requestId, if (resources != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                    bundle, resources, count
                )
            )
    }

    /**
     * Builds one TimelineIntervalItem for each object in the JSON array, with index and count set
     * to 0 when missing. A JSONException is logged and the intervals built so far are returned.
     * Callers therefore get a non-null, possibly partial list and report LOADED.
     */
    private fun parseResourcesTimeline(
        responseText: String?,
        serverTimeShift: Long
    ): ArrayList<TimelineIntervalItem?> {
        val timeline = ArrayList<TimelineIntervalItem?>()
        try {
            val output = JSONArray(responseText)
            val count = output.length()
            for (i in 0 until count) {
                val interval: JSONObject = output.getJSONObject(i)
                val timelineItem = TimelineIntervalItem()
                timelineItem.setIndex(interval.optInt("index", 0))
                timelineItem.setCount(interval.optInt("count", 0))
                timelineItem.setItems(parseResources(interval.optJSONArray("items"), serverTimeShift))
                timeline.add(timelineItem)
            }
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }
        return timeline
    }
}
