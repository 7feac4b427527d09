/*
 * Handles the social requests about resources: listing resources, listing the resources a user
 * reacted to, sending a resource action, reporting a resource, and sending feedback. handle routes
 * each request by its requestMean to one private method. That method reads its parameters from the
 * event bundle, reads the inherited token once, and makes one HTTP call through either
 * Tools.fetchData or ApiRequestBuilder. Apart from feedback, each method posts a loading event and
 * then a final status event to eventBus, both under the same request id. The list responses are
 * parsed into ResourceItem objects, with their timestamps shifted by the measured server-to-device
 * clock difference.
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
import `in`.bravebex.social.events.SocialReactionsEvent
import `in`.bravebex.social.events.SocialReportResourceEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.events.SocialResourcesEvent
import `in`.bravebex.social.events.SocialSendResourceResultEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.model.ResourceItem
import `in`.bravebex.social.services.network.ApiRequestBuilder
import `in`.bravebex.social.services.network.Tools
import `in`.bravebex.social.tools.JsonUtils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ResourcesSubhandler(
    val eventBus: EventBus,
    tokenProvider: IAuthDataProvider
) : SocialSubhandler(tokenProvider) {

    /**
     * These five kinds match the five branches in handle; a kind added here without a branch there
     * is accepted but silently does nothing.
     */
    override val identitiesCanHandle: List<Int>
        get() = listOf(
            SocialRequestEvent.REQUEST_RESOURCES,
            SocialRequestEvent.REQUEST_SEND_RESOURCE,
            SocialRequestEvent.REQUEST_REPORT_RESOURCE,
            SocialRequestEvent.REQUEST_REACTED_RESOURCES,
            SocialRequestEvent.REQUEST_FEEDBACK
        )


    override fun handle(event: SocialRequestEvent) {
        // The when has no else branch, so an unmatched requestMean posts no event at all.
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_FEEDBACK -> requestFeedback(event.bundle)
            SocialRequestEvent.REQUEST_RESOURCES -> requestResources(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_SEND_RESOURCE -> requestSendResource(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_REACTED_RESOURCES -> requestReactedResources(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_REPORT_RESOURCE -> requestReportResource(event.bundle, event.requestIdentity)
        }
    }

    /**
     * Fire-and-forget: no event is posted, the response is only logged, and any exception is
     * logged and swallowed.
     */
    private fun requestFeedback(bundle: Bundle) {
        HLog.d(TAG, "requestFeedback")

        val profileToken = token

        val message = bundle.getString("message", null)
        // -1 marks a missing rating; because the check below is rating >= 0, a rating of 0 is
        // still sent.
        val rating = bundle.getInt("rating", -1)

        try {
            val headers = Bundle(2)
            headers.putString("Content-type", "application/json")
            // Without a token the POST goes out with no Authorization header instead of being
            // refused.
            if (!TextUtils.isEmpty(profileToken)) {
                headers.putString("Authorization", "Bearer $profileToken")
            }

            val requestUrl = SocialConstants.getFeedbackUrl()
            val jsonObject = JSONObject()
            if (rating >= 0) {
                jsonObject.put("rating", rating)
            }
            if (!TextUtils.isEmpty(message)) {
                jsonObject.put("message", message)
            }

            val jsonPayloads = jsonObject.toString()

            HLog.d(TAG, "requestFeedback, url: $requestUrl  jsonPayloads: $jsonPayloads")
            val response =
                Tools.fetchData(requestUrl, jsonPayloads, headers, "POST")
            if (response != null && !TextUtils.isEmpty(response.data)) {
                HLog.d(TAG, "requestFeedback: $response")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            HLog.e(TAG, ex.toString())
        }
    }

    /**
     * Posts STATUS_LOADING, then STATUS_LOADED with the parsed list and count, or STATUS_FAILED;
     * the request bundle is echoed in both events.
     */
    private fun requestResources(bundle: Bundle, requestId: Int) {
        HLog.d(TAG, "requestResources")

        val profileToken = token
        HLog.d(TAG, "requestResources,  hasProfileToken: ${!TextUtils.isEmpty(profileToken)}")

        // Absent keys arrive at getResourcesUrl as null strings and -1 numbers.
        val sort = bundle.getString("sort", null)
        val fields = bundle.getString("fields", null)
        val filter = bundle.getString("filter", null)
        val query = bundle.getString("query", null)
        val page = bundle.getInt("page", -1)
        val perPage = bundle.getInt("per_page", -1)

        eventBus.post(SocialResourcesEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))

        // Stays null unless parsing finished; a body of "[]" still yields an empty list and
        // therefore STATUS_LOADED.
        var resources: ArrayList<ResourceItem>? = null
        var resourcesCount = 0
        try {

            val headers = Bundle(2)
            headers.putString("Content-type", "application/json")
            if (!TextUtils.isEmpty(profileToken)) {
                headers.putString("Authorization", "Bearer $profileToken")
            }

            val url = SocialConstants.getResourcesUrl(
                sort,
                fields,
                filter,
                page,
                perPage,
                query
            )
            HLog.d(TAG, "requestResources, url: $url")
            val response = Tools.fetchData(url, null, headers)
            if (response != null && !TextUtils.isEmpty(response.data)) {
                val localTime = System.currentTimeMillis()
                val remoteTime = ServerTimeUtils.getCurrentServerTime(response)
                // The count stays 0 when the header is absent; a non-numeric value throws, lands
                // in the catch, and leaves resources null, so the request is reported as failed.
                val sCount = response.getHeaderValue("X-Total-Count")
                if (sCount != null) {
                    resourcesCount = sCount.toInt()
                }
                // Example: server time 1,000,500 ms and local time 1,000,000 ms give a delta of
                // 500, which parsing subtracts from each server timestamp to express it on the
                // device clock.
                val timeDelta = remoteTime - localTime
                HLog.d(TAG, "requestResources: " + response.data)
                resources = parseResources(response.data, timeDelta)
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
        }

        val requestStatus =
            if (resources != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED

        eventBus.post(SocialResourcesEvent(requestId, requestStatus, bundle, resources, resourcesCount))
    }




    /**
     * Same loading/loaded/failed event pattern as requestResources, but the request is built with
     * ApiRequestBuilder and the result is parsed with parseReactedResources.
     */
    private fun requestReactedResources(bundle: Bundle, requestId: Int) {
        HLog.d(TAG, "requestReactions")

        val profileToken = token
        HLog.d(TAG, "requestReactions,  hasProfileToken: ${!TextUtils.isEmpty(profileToken)}")

        // Without a userId the path targets "me", i.e. the token owner.
        val userId = bundle.getString("userId", "me")

        val sort = bundle.getString("sort", "-reaction.created")
        // The default field list covers every key parseReactedResources reads: created_ts,
        // metaTags, connections, count, duration, pubDate and the reaction fields.
        val fields = bundle.getString(
            "fields", "icon,title,duration,metaTags,viewCount,reactionCount,created_ts,totalConnectionCount,"
                    + "details,count,myReaction,isBookmarkedByMe,ownerFacebookId,description,url,author,pubDate,type,"
                    + "notSafe,source._id,source.title,source.iconUrl,source.type,source.notSafe,source.rssUrl,"
                    + "reaction.type,reaction.user,reaction.created,reaction.created_ts," + "connections.username,connections.firstName,connections.lastName"
        )

        val filter = bundle.getString("filter", null)

        val page = bundle.getInt("page", -1)
        val perPage = bundle.getInt("per_page", -1)

        eventBus.post(SocialReactionsEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))

        var reactions: ArrayList<ResourceItem>? = null
        var resourcesCount = 0
        try {

            // Builds the path resources/reacted-by/{userId} under Constants.rootUrl.
            val requestBuilder = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("resources").forResource("reacted-by").forResource(userId)

                    .withOptionalParameter("filter", filter)
                    .withOptionalParameter("fields", fields)
                    .withOptionalParameter("sort", sort)
                    .withOptionalParameter("page", page.toString())
                    .withOptionalParameter("per_page", perPage.toString())


            // The token is optional here; without it the request is sent without user credentials.
            if (!TextUtils.isEmpty(profileToken)) {
                requestBuilder.withUserToken(profileToken)
            }

            val result = requestBuilder.execute()

            if (result.successWithContent()) {
                val localTime = System.currentTimeMillis()
                val remoteTime = ServerTimeUtils.getCurrentServerTime(result)
                val sCount = result.getHeaderValue("X-Total-Count")
                if (sCount != null) {
                    resourcesCount = sCount.toInt()
                }
                val timeDelta = remoteTime - localTime
                HLog.d(TAG, "requestReactions: " + result.responseText)
                // A malformed top-level body makes the parser throw JSONException; the catch below
                // then leaves reactions null, which means STATUS_FAILED.
                reactions = parseReactedResources(result.responseText, timeDelta)
            }
        } catch (ex: Exception) {
            HLog.e(TAG, ex)
        }

        // Have to post event to the event bus
        val requestStatus =
            if (reactions != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED

        eventBus.post(SocialReactionsEvent(requestId, requestStatus, bundle, reactions, resourcesCount))

    }

    /**
     * Has three outcomes: STATUS_NOT_AUTHORIZED when there is no token and allowUnauthorized is
     * false; STATUS_FAILED without a loading event when resourceid or type is empty; otherwise a
     * loading event followed by LOADED or FAILED.
     */
    private fun requestSendResource(bundle: Bundle, requestId: Int) {
        HLog.d(TAG, "requestSendResource")

        val profileToken = token

        val resourceId = bundle.getString("resourceid", null)
        val type = bundle.getString("type", null)
        val allowUnauthorized = bundle.getBoolean("allowUnauthorized", false)

        val payloads = if (bundle.containsKey("payloads")) {
            bundle.getBundle("payloads")
        } else {
            null
        }

        HLog.d(TAG, "requestSendResource, resourceId: $resourceId method: POST")

        // Adds the resource id to the payload under "uid"; this does nothing when no payloads
        // bundle was supplied.
        payloads?.putString("uid", resourceId)

        var resultStatus: Int

        // allowUnauthorized lets the call proceed with no token, and the Authorization header is
        // then simply left out.
        if (allowUnauthorized || !TextUtils.isEmpty(profileToken)) {
            if (!TextUtils.isEmpty(resourceId) && !TextUtils.isEmpty(type)) {

                eventBus.post(
                    SocialSendResourceResultEvent(
                        requestId,
                        SocialBaseEvent.STATUS_LOADING,
                        bundle
                    )
                )

                var isSendSuccessful = false
                try {
                    val headers = Bundle(2)
                    headers.putString("Content-type", "application/json")
                    if (!TextUtils.isEmpty(profileToken)) {
                        headers.putString("Authorization", "Bearer $profileToken")
                    }
                    val requestUrl = SocialConstants.getSendResourceUrl(resourceId, type)
                    // Serialize payload bundle to json
                    val jsonPayloads = JsonUtils.serializeToJson(payloads)

                    HLog.d(TAG, "requestSendResource, url: $requestUrl  jsonPayloads: $jsonPayloads")
                    val response = Tools.fetchData(requestUrl, jsonPayloads, headers, "POST")
                    if (response != null && !TextUtils.isEmpty(response.data)) {
                        HLog.d(TAG, "requestSendResource: $response")
                        // Success depends on the content of the response body, not only on a
                        // non-empty reply.
                        isSendSuccessful = parseActionResult(response.data)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    HLog.e(TAG, ex.toString())
                }

                resultStatus =
                        if (isSendSuccessful) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED
            } else {
                // Wrong passed parameters
                resultStatus = SocialBaseEvent.STATUS_FAILED
            }
        } else {
            // Token was not provided
            resultStatus = SocialBaseEvent.STATUS_NOT_AUTHORIZED
        }

        // Reached on every branch, so each send request ends with exactly one final event.
        eventBus.post(SocialSendResourceResultEvent(requestId, resultStatus, bundle))
    }

    /**
     * An empty resourceid fails at once, with no loading event and without the bundle; only the
     * final event after the network call carries the bundle.
     */
    private fun requestReportResource(bundle: Bundle, requestIdentity: Int) {

        val resourceIdentity: String? = bundle.getString("resourceid")

        if (TextUtils.isEmpty(resourceIdentity)) {
            eventBus.post(SocialReportResourceEvent(requestIdentity, SocialBaseEvent.STATUS_FAILED))
            return
        }
        eventBus.post(SocialReportResourceEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))

        var success = false
        try {


            // POSTs to resources/{id}/abuse, and the token is attached even when it is empty.
            val result = ApiRequestBuilder.create(Constants.rootUrl)
                .forResource("resources")
                    .forResource(resourceIdentity)
                    .forResource("abuse")
                    .withUserToken(token)
                    .verb("POST")
                    .execute()

            if (result.successWithContent()) {
                success = parseActionResult(result.responseText)
            } else {
                HLog.e(TAG, "report request failed")
            }

        } catch (e: Exception) {
            // Exceptions are logged at debug level only; success stays false, so the event reports
            // STATUS_FAILED.
            HLog.d(TAG, String.format("report request for resource %s", resourceIdentity), e)
        }
        eventBus.post(SocialReportResourceEvent(requestIdentity, if (success) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle))
    }



    /**
     * A malformed item is skipped while the others are kept. Malformed top-level JSON throws a
     * JSONException, which the caller reports as failure.
     */
    private fun parseReactedResources(jsonString: String, timeDelta: Long): ArrayList<ResourceItem> {
        // Each array element is parsed in its own try block, so one bad element cannot abort the
        // whole list.
        val result = ArrayList<ResourceItem>()

        try {
            val jsonArray = JSONArray(jsonString)
            val count = jsonArray.length()
            for (i in 0 until count) {
                try {
                    val jsonObject = jsonArray.getJSONObject(i)

                    val resource = ResourceItem()

                    // created_ts is in seconds and is scaled to milliseconds; for example 2000
                    // gives 2,000,000, and with a delta of 500 the item gets 1,999,500. A missing
                    // or zero value is replaced by the current device time.
                    val created = jsonObject.optLong("created_ts") * 1000
                    resource.created = if (created == 0L) {
                        System.currentTimeMillis()
                    } else {
                        created - timeDelta
                    }

                    // The six keys named here are the ones filled in explicitly below with their
                    // own types.
                    val data = Tools.fromJson(
                        jsonObject,
                        "metaTags",
                        "connections",
                        "reaction",
                        "count",
                        "duration",
                        "pubDate"
                    )

                    var jsonArrayField: JSONArray
                    var stringsList: ArrayList<String>

                    // If metaTags is absent, the null fails Kotlin's non-null check on this
                    // variable; the per-item catch logs it and the item is dropped. The same
                    // happens for connections.
                    jsonArrayField = jsonObject.optJSONArray("metaTags")

                    stringsList = parseStringJSONArray(jsonArrayField)
                    data.putStringArray("metaTags", stringsList.toTypedArray())

                    // parse array of connections
                    jsonArrayField = jsonObject.optJSONArray("connections")
                    val connections = parseResourceConnections(jsonArrayField)
                    data.putParcelableArrayList("connections", connections)

                    data.putBundle("count", Tools.fromJson(jsonObject.optJSONObject("count")))

                    data.putLong("duration", jsonObject.optLong("duration"))
                    data.putLong("pubDate", jsonObject.optLong("pubDate"))
                    resource.payload = data

                    // Without a reaction object, the type, creator and creatorUid fields stay
                    // unset.
                    val reaction = jsonObject.optJSONObject("reaction")
                    if (reaction != null) {
                        resource.type = reaction.optString("type", null)
                        val reactionUser = reaction.optJSONObject("user")
                        if (reactionUser != null) {
                            resource.creator = reactionUser.optString("username", null)
                            resource.creatorUid = reactionUser.optString("_id", null)
                        }
                    }

                    // Only items that passed every step above are added.
                    result.add(resource)
                } catch (ex: Exception) {
                    HLog.e(TAG, ex)
                }

            }
        } catch (e: JSONException) {
            e.printStackTrace()
            throw e
        }


        return result
    }

    /**
     * getString throws if any of the four keys is missing in a connection; the exception reaches
     * the per-item catch and drops the whole resource.
     */
    private fun parseResourceConnections(connections: JSONArray): ArrayList<ProfileItem> {
        val result = ArrayList<ProfileItem>()

        for (i in 0 until connections.length()) {
            val json = connections.getJSONObject(i)

            val profileItem = ProfileItem()
            profileItem.uid = json.getString("_id")
            profileItem.username = json.getString("username")
            profileItem.firstName = json.getString("firstName")
            profileItem.lastName = json.getString("lastName")

            result.add(profileItem)
        }

        return result
    }

    private fun parseStringJSONArray(strings: JSONArray): ArrayList<String> {
        val result = ArrayList<String>()
        for (i in 0 until strings.length()) {
            val str = strings.getString(i)
            result.add(str)
        }
        return result
    }

    companion object {
        val TAG = ResourcesSubhandler::class.java.name
    }
}
