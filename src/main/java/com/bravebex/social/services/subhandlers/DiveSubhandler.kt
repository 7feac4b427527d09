/*
 * Handles the dive request by reading paging, sorting and filtering options from the request
 * bundle, building an authenticated GET through ApiRequestBuilder, and parsing the response into
 * ResourceModel items. Progress goes out on the EventBus as LOADING, then as LOADED with the list
 * and total count, or as FAILED. Every event is tagged with the caller's request identity and
 * bundle. Exceptions from the request or the parser are logged and end in FAILED.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.FetchResponse
import com.bravebex.infrastructure.network.getHeaderValue
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.pulse.services.data.ResourceModel
import com.bravebex.social.services.parsers.ResourceModelParser
import com.bravebex.social.utils.ServerTimeUtils

import de.greenrobot.event.EventBus

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialDiveEvent
import `in`.bravebex.social.events.SocialFeedEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.services.network.ApiRequestBuilder

internal class DiveSubhandler(val eventBus: EventBus,
                     tokenProvider: IAuthDataProvider
) : SocialSubhandler(tokenProvider) {
    override val identitiesCanHandle: List<Int>
        get() = listOf(
            SocialRequestEvent.REQUEST_DIVE
        )

    override fun handle(event: SocialRequestEvent) {
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_DIVE -> requestDive(event.bundle, event.requestIdentity)
        }
    }

    /**
     * Posts two LOADING events, a SocialFeedEvent and then a SocialDiveEvent, before any network
     * work; only the SocialDiveEvent is followed by a final result.
     */
    private fun requestDive(
        bundle: Bundle,
        requestIdentity: Int
    ) {
            val profileToken = token
            eventBus.post(SocialFeedEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING, bundle))
            val perPage = bundle.getInt("per_page", -1)
            val page = bundle.getInt("page", -1)
            // Sort falls back to -score when the bundle has no usable sort entry.
            val sort = bundle.getString("sort", "-score")
            val filter: String? = bundle.getString("filter")
            val fields: String? = bundle.getString("fields")
            val query: String? = bundle.getString("query")
            val reactions: String? = bundle.getString("reactions")
            val connectionLimit: Int = bundle.getInt("connectionLimit", -1)
            // These flags have three states: null when the key is absent, otherwise the stored
            // true or false. An absent key is never sent to the builder as false.
            val trending: Boolean? =
                if (bundle.containsKey("trending")) bundle.getBoolean("trending") else null
            val includeNotSafe: Boolean? =
                if (bundle.containsKey("includeNotSafe")) bundle.getBoolean("includeNotSafe") else null
            eventBus.post(SocialDiveEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING, bundle))
            var resources: List<ResourceModel>? = null
            // Stays -1 as the total when the response has no X-Total-Count header.
            var count = -1
            try {
                val request = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("dive")
                    .withUserToken(profileToken)
                    .withOptionalParameter("filter", filter)
                    .withOptionalParameter("fields", fields)
                    .withOptionalParameter("sort", sort)
                    .withOptionalParameter("reactions", reactions)
                    .withOptionalParameter("q", query)
                    .withOptionalParameter("trending", trending?.toString())
                    .withOptionalParameter("includeNotSafe", includeNotSafe?.toString())
                    .verb("GET")
                // Paging values are added only when positive, while connectionLimit is added from
                // zero up, so page 0 is dropped but a connectionLimit of 0 is sent.
                if (perPage > 0) request.withOptionalParameter("per_page", perPage.toString())
                if (page > 0) request.withOptionalParameter("page", page.toString())
                if (connectionLimit >= 0) request.withOptionalParameter(
                    "connectionLimit",
                    connectionLimit.toString()
                )
                val response: FetchResponse = request.execute()
                // The total is read before the success check and written into the caller's bundle
                // under count, so it is recorded even when the body is not parsed. A non-numeric
                // header throws and ends as FAILED.
                val strCount = response.getHeaderValue("X-Total-Count")
                if (strCount != null) {
                    count = Integer.parseInt(strCount)
                    bundle.putInt("count", count)
                }
                // resources stays null unless the response succeeded with content, and a null
                // value selects FAILED below.
                if (response.successWithContent()) {
                    resources =
                        ResourceModelParser.parseResourceList(
                            response.responseText,
                            ServerTimeUtils.getServerTimeDelta(response)
                        )
                }
            } catch (e: Exception) {
                HLog.e(TAG, e)
            }
            // On success the list is copied into a new ArrayList for the event. FAILED carries
            // neither resources nor count, although the bundle may already hold count.
            if (resources != null) eventBus.post(
                SocialDiveEvent(
                    requestIdentity,
                    SocialBaseEvent.STATUS_LOADED,
                    bundle,
                    ArrayList(resources),
                    count
                )
            ) else eventBus.post(
                SocialDiveEvent(
                    requestIdentity,
                    SocialBaseEvent.STATUS_FAILED,
                    bundle
                )
            )
    }
}
