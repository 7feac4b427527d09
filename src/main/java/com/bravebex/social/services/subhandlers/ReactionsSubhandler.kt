/*
 * Turns four kinds of social request events into network calls about reactions and posts result
 * events back on the same EventBus. handle routes each event by requestMean to one of three
 * request methods. Each method reads its parameters from the event bundle, builds JSON and
 * bearer-token headers, calls Tools.fetchData and parses the body. Every path that reaches the
 * network posts a LOADING event first, then one LOADED or FAILED event carrying the original
 * bundle and requestId, so listeners can match replies to requests.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.utils.HLog
import com.bravebex.social.utils.ServerTimeUtils

import de.greenrobot.event.EventBus

import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialReactionEvent
import `in`.bravebex.social.events.SocialReactionsEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.events.SocialSummaryReactionsEvent
import `in`.bravebex.social.model.ResourceItem
import `in`.bravebex.social.model.SummaryReactionItem
import `in`.bravebex.social.services.network.Tools
import `in`.bravebex.social.tools.JsonUtils

import org.json.JSONArray
import org.json.JSONException

internal class ReactionsSubhandler(val eventBus: EventBus, tokenProvider: IAuthDataProvider) : SocialSubhandler(tokenProvider) {
    /**
     * The four request kinds this subhandler takes, each with a branch in handle; the getter
     * builds a new list on every read.
     */
    override val identitiesCanHandle: List<Int>
        get() = listOf(SocialRequestEvent.REQUEST_REACTIONS, SocialRequestEvent.REQUEST_ADD_REACTION, SocialRequestEvent.REQUEST_REMOVE_REACTION, SocialRequestEvent.REQUEST_REACTIONS_SUMMARY)

    override fun handle(event: SocialRequestEvent) {
        // Add and remove share one method and differ only in the HTTP method string passed to
        // fetchData. A requestMean outside the four cases matches no branch and posts nothing.
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_REACTIONS -> requestReactions(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_ADD_REACTION -> requestActionReaction(event.bundle, "POST", event.requestIdentity)
            SocialRequestEvent.REQUEST_REMOVE_REACTION -> requestActionReaction(event.bundle, "DELETE", event.requestIdentity)
            SocialRequestEvent.REQUEST_REACTIONS_SUMMARY -> requestReactionsSummary(event.bundle, event.requestIdentity)
        }
    }

    /**
     * When resourceid is missing or empty, posts FAILED with no LOADING event before it. Otherwise
     * posts LOADING, then LOADED with the parsed list or FAILED. Any exception from fetching or
     * parsing is logged and becomes FAILED, because reactions stays null.
     */
    fun requestReactionsSummary(bundle: Bundle, requestId: Int) {
        HLog.d(TAG, "requestReactionsSummary")
        // Reads the inherited token once, so the check and the header use the same value.
        val token = token
        val resourceId = bundle.getString("resourceid", null)
        HLog.d(TAG, "requestReactionsSummary, resourceId: $resourceId")
        if (TextUtils.isEmpty(resourceId)) {
            eventBus.post(SocialSummaryReactionsEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
            return
        }

        eventBus.post(SocialSummaryReactionsEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))

        var reactions: ArrayList<SummaryReactionItem>? = null

        val sort = bundle.getString("sort", null)
        val fields = bundle.getString("fields", null)
        val filter = bundle.getString("filter", null)
        // When page or per_page is absent, -1 is passed unchanged to the URL builder.
        val page = bundle.getInt("page", -1)
        val pageSize = bundle.getInt("per_page", -1)

        try {
            val headerData = Bundle(2)
            headerData.putString("Content-type", "application/json")
            // Without a token the request is still sent, just without the Authorization header.
            if (!TextUtils.isEmpty(token)) {
                headerData.putString("Authorization", "Bearer $token")
            }

            val url = SocialConstants.getResourcesSummaryUrl(resourceId, sort, fields, filter, page, pageSize)
            HLog.d(TAG, "requestReactionsSummary, url: $url")

            val result = Tools.fetchData(url, null, headerData)
            if (result != null && !TextUtils.isEmpty(result.data)) {
                HLog.d(TAG, "requestReactionsSummary: " + result)
                // A null result or empty body leaves reactions null, so the final event is FAILED.
                // An empty JSON array gives an empty list, which reports LOADED.
                reactions = parseReactionsSummary(result.data)
            }
        } catch (e: Exception) {
            HLog.e(TAG, e)
        }

        val eventSummary = SocialSummaryReactionsEvent(
            requestId,
            if (reactions != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
            bundle,
            reactions
        )
        eventBus.post(eventSummary)
    }

    /**
     * Checks the token first, so a missing token yields NOT_AUTHORIZED even when resourceid or
     * type is also missing. It then checks resourceid and type, either of which yields FAILED.
     * LOADING is posted and the request sent only after both checks pass.
     */
    fun requestActionReaction(bundle: Bundle, method: String, requestId: Int) {
        HLog.d(TAG, "requestActionReaction")

        val token = token
        val resourceId = bundle.getString("resourceid", null)
        val type = bundle.getString("type", null)

        var payloads: Bundle? = null
        if (bundle.containsKey("payloads")) {
            payloads = bundle.getBundle("payloads")
        }

        HLog.d(TAG, "requestActionReaction, resourceId: $resourceId method: $method")

        // Writes the resource id into the caller's nested payloads bundle under uid before any
        // validation, so the caller's bundle changes even on the early-return paths. Without a
        // payloads key, payloads stays null and is passed to serializeToJson as is.
        payloads?.putString("uid", resourceId)

        if (TextUtils.isEmpty(token)) {
            eventBus.post(SocialReactionEvent(requestId, SocialBaseEvent.STATUS_NOT_AUTHORIZED, bundle))
            return
        }

        if (TextUtils.isEmpty(resourceId) || TextUtils.isEmpty(type)) {
            eventBus.post(SocialReactionEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
            return
        }

        eventBus.post(SocialReactionEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))

        var isActionDone = false

        try {
            val headerData = Bundle(2)
            headerData.putString("Content-type", "application/json")
            if (!TextUtils.isEmpty(token)) {
                headerData.putString("Authorization", "Bearer $token")
            }

            val url = SocialConstants.getResourcesActionUrl(resourceId, type)
            val jsonPayloads = JsonUtils.serializeToJson(payloads)
            HLog.d(TAG, "requestActionReaction, url: $url  jsonPayloads: $jsonPayloads")

            val result = Tools.fetchData(url, jsonPayloads, headerData, method)
            if (result != null && !TextUtils.isEmpty(result.data)) {
                HLog.d(TAG, "requestActionReaction: " + result)
                // Success rests only on parseActionResult's reading of a non-empty body. A null
                // result, an empty body or any exception leaves isActionDone false and the event
                // FAILED.
                isActionDone = parseActionResult(result.data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            HLog.e(TAG, e.toString())
        }

        eventBus.post(SocialReactionEvent(requestId, if (isActionDone) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle))
    }

    /**
     * Unlike the other two requests, this one requires no bundle key, so LOADING is always posted
     * before the fetch.
     */
    fun requestReactions(bundle: Bundle, requestId: Int) {
        HLog.d(TAG, "requestReactions")

        val token = token
        HLog.d(TAG, "requestReactions,  hasToken: ${!TextUtils.isEmpty(token)}")

        val sort = bundle.getString("sort", null)
        val fields = bundle.getString("fields", null)
        val filter = bundle.getString("filter", null)
        val page = bundle.getInt("page", -1)
        val pageSize = bundle.getInt("per_page", -1)

        eventBus.post(SocialReactionsEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))

        var reactions: ArrayList<ResourceItem>? = null
        var totalReactionsCount = 0

        try {
            val headerData = Bundle(2)
            headerData.putString("Content-type", "application/json")
            if (!TextUtils.isEmpty(token)) {
                headerData.putString("Authorization", "Bearer $token")
            }

            val url = SocialConstants.getReactionsUrl(sort, fields, filter, page, pageSize)
            HLog.d(TAG, "requestReactions, url: $url")

            val result = Tools.fetchData(url, null, headerData)
            if (result != null && !TextUtils.isEmpty(result.data)) {
                val currentTime = System.currentTimeMillis()
                val serverTime = ServerTimeUtils.getCurrentServerTime(result)
                // A missing X-Total-Count header makes the !! throw, and a non-numeric value makes
                // parseInt throw. Both are caught below: reactions stays null and the event
                // reports FAILED with a count of 0.
                totalReactionsCount = Integer.parseInt(result.getHeaderValue("X-Total-Count")!!)
                // offset between server and local clocks, used to shift creation times
                val delta = serverTime - currentTime

                HLog.d(TAG, "requestReactions: " + result.data)
                // Example: a server clock 5,000 ms ahead of the device gives a delta of 5000,
                // which parseReactions subtracts from each creation time.
                reactions = parseReactions(result.data, delta)
            }
        } catch (e: Exception) {
            HLog.e(TAG, e)
        }

        val reactionsEvent = SocialReactionsEvent(
            requestId,
            if (reactions != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
            bundle,
            reactions,
            totalReactionsCount
        )
        eventBus.post(reactionsEvent)
    }

    /**
     * Builds one ResourceItem per array element. A JSONException stops the loop and is logged, and
     * the items read before it are still returned. The caller therefore gets a non-null list and
     * reports LOADED.
     */
    private fun parseReactions(json: String, delta: Long): ArrayList<ResourceItem> {
        val result = ArrayList<ResourceItem>()
        try {
            val rootJson = JSONArray(json)
            val count = rootJson.length()
            for (i in 0 until count) {
                val jsonItem = rootJson.getJSONObject(i)

                val item = ResourceItem()
                item.setType(jsonItem.optString("type", null))
                item.setId(jsonItem.optString("_id", null))

                // created_ts is read as seconds and scaled to milliseconds. A missing or zero
                // value falls back to the device's current time. Otherwise delta is subtracted to
                // move server time onto the local clock: created_ts 1,000 with delta 5,000 gives
                // 1,000,000 − 5,000 = 995,000 ms.
                var created = jsonItem.optLong("created_ts") * 1000
                if (created == 0L) {
                    created = System.currentTimeMillis()
                } else created -= delta
                item.setCreated(created)

                val jsonPayload = jsonItem.optJSONObject("payload")
                item.setPayload(Tools.fromJson(jsonPayload, null))

                val jsonUser = jsonItem.optJSONObject("user")
                // Creator name and uid are set only when a user object is present; otherwise they
                // keep ResourceItem's defaults.
                if (jsonUser != null) {
                    item.setCreator(jsonUser.optString("username", null))
                    item.setCreatorUid(jsonUser.optString("_id", null))
                }

                result.add(item)
            }
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }

        return result
    }

    /**
     * Handles JSON errors the same way as parseReactions: the items read before the error are
     * returned. A missing count reads as 0 and a missing isUserReacted as false.
     */
    private fun parseReactionsSummary(json: String): ArrayList<SummaryReactionItem> {
        val result = ArrayList<SummaryReactionItem>()
        try {
            val rootJson = JSONArray(json)
            val count = rootJson.length()
            for (i in 0 until count) {
                val jsonItem = rootJson.getJSONObject(i)
                val item = SummaryReactionItem()
                item.setType(jsonItem.optString("type", null))
                item.setCount(jsonItem.optInt("count", 0))
                item.setAdded(jsonItem.optBoolean("isUserReacted", false))
                result.add(item)
            }
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }

        return result
    }
}
