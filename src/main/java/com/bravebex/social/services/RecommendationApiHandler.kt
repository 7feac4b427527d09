/*
 * Turns recommendation request events into a GET call to the recommendations API on the executor.
 * It posts the parsed resources, or a failure, back on the event bus. onEvent simply forwards the
 * event's fields to getRecommendations, which can also be called directly; either way the network
 * work runs off the caller's thread. No token check is made before the request is sent.
 */
package com.bravebex.social.services

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.social.services.events.RecommendationsReceivedEvent
import com.bravebex.social.services.events.RecommendationsRequestEvent
import com.bravebex.social.services.parsers.ResourceModelParser
import com.bravebex.social.utils.ServerTimeUtils
import de.greenrobot.event.EventBus
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.services.AuthorizedApiBaseHandler
import `in`.bravebex.social.services.network.ApiRequestBuilder
import java.util.concurrent.ExecutorService

class RecommendationApiHandler(threadExecutor: ExecutorService,
                               val eventBus: EventBus)
    : AuthorizedApiBaseHandler(threadExecutor) {

    fun onEvent(event: RecommendationsRequestEvent) {
        getRecommendations(event.resourceId, event.quantityToRequest, event.fields, event.filter)
    }

    /**
     * Asks for quantityToRequest items of type resources related to resourceId, limited by the
     * given fields and filter. The count is sent as text, so 5 becomes "5".
     */
    fun getRecommendations(resourceId: String, quantityToRequest: Int, fields: String, filter: String) {
        executeOnThread(Runnable {
            try {
                HLog.d(TAG, "getRecommendations, resourceId: $resourceId")
                val request = ApiRequestBuilder.create(Constants.rootUrl)
                        .forResource("recommendations")
                        .withUserToken(token)
                        .withParameter("type", "resources")
                        .withParameter("number", quantityToRequest.toString())
                        .withParameter("currentResourceId", resourceId)
                        .withParameter("fields", fields)
                        .withParameter("filter", filter)
                        .verb("GET")
                        .contentJson()

                val result = request.execute()

                // Any response that successWithContent rejects is reported as a failure, the same
                // as a thrown exception.
                if (result.successWithContent()) {
                    // The body and the server time delta taken from the same response are both
                    // handed to the parser.
                    val recommendations = ResourceModelParser.parseResourceList(result.responseText, ServerTimeUtils.getServerTimeDelta(result))
                    eventBus.post(RecommendationsReceivedEvent(SocialBaseEvent.STATUS_LOADED, recommendations))
                } else {
                    HLog.w(TAG, "requested recommendations data is empty")
                    eventBus.post(RecommendationsReceivedEvent(SocialBaseEvent.STATUS_FAILED))
                }
            } catch (e: Exception) {
                HLog.w(TAG, "Error in getRecommendations: ${e.message}")

                // Failure events carry only the status; neither failure path includes the
                // resourceId or the request's details.
                eventBus.post(RecommendationsReceivedEvent(SocialBaseEvent.STATUS_FAILED))
            }
        })
    }

    companion object {
        private val TAG = RecommendationApiHandler::class.java.simpleName
    }

}
