/*
 * Fetches readable article content for a URL from the backend's readability resource and posts the
 * result on an EventBus. It also fetches and caches a list of refused domains. Construction
 * immediately queues a skip-list load. Each content request first checks that cached list, returns
 * blocked or malformed URLs at once, and otherwise calls the service and maps its status into a
 * ReadabilityResponseEvent. The cached skipList is the only state the two request paths share, and
 * only a successful skip-list fetch fills it. Both network calls send READABILITY_KEY in the
 * X-Readability header.
 */
package com.bravebex.pulse.services

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.bravebex.common.services.IHostedHandler
import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.FetchResponse
import com.bravebex.infrastructure.network.getHeaderValue
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.infrastructure.services.AsyncThreadHandler
import com.bravebex.pulse.services.data.ReadabilityDataModel
import com.bravebex.pulse.services.data.ReadabilitySkiplist
import com.bravebex.pulse.services.events.ReadabilityRequestEvent
import com.bravebex.pulse.services.events.ReadabilityResponseEvent
import com.bravebex.pulse.services.events.ReadabilitySkiplistRequestEvent
import com.bravebex.pulse.services.events.ReadabilitySkiplistResponseEvent

import de.greenrobot.event.EventBus

import `in`.bravebex.social.services.network.ApiRequestBuilder

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.util.concurrent.ExecutorService

import org.json.JSONObject

class ReadabilityHandler(
        threadExecutor: ExecutorService,
        private val eventBus: EventBus = EventBus.getDefault()
) : AsyncThreadHandler(threadExecutor), IHostedHandler {


    /**
     * Stays null until a skip-list fetch succeeds; once set, it is never cleared.
     */
    private var skipList: ReadabilitySkiplist? = null

    /**
     * Decodes only the skip-list JSON array.
     */
    private val jsonMapper = jacksonObjectMapper()

    init {
        // Starts loading the skip list at construction with request id 0, so that later content
        // requests can be filtered; the result is posted like any other skip-list response.
        onEvent(ReadabilitySkiplistRequestEvent(0))
    }

    override fun requireRegisterSticky() = false

    fun onEvent(event: ReadabilityRequestEvent) {
        executeOnThread {
            try {
                // A URL whose domain is on the list, or one that raises MalformedURLException in
                // the catch below, gets the same blocked response with no network call.
                if (skipList?.containsDomainOf(event.url) == true) {
                    // The event status is HTTP_OK while the model carries 403, so subscribers must
                    // read the model's statusCode to detect a block.
                    eventBus.post(ReadabilityResponseEvent(event.requestId, event.url, HttpURLConnection.HTTP_OK,
                            ReadabilityDataModel(statusCode = HttpURLConnection.HTTP_FORBIDDEN)))
                    return@executeOnThread
                }
            } catch (e: MalformedURLException) {
                eventBus.post(ReadabilityResponseEvent(event.requestId, event.url, HttpURLConnection.HTTP_OK,
                        ReadabilityDataModel(statusCode = HttpURLConnection.HTTP_FORBIDDEN)))
                return@executeOnThread
            }

            val result = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("readability")
                    .withParameter("url", event.url)
                    .withHeader("X-Readability", READABILITY_KEY)
                    .verb("GET")
                    .contentJson()
                    .execute()

            // A 403 or 422 reply is reported like a blocked domain: event status 200, and the
            // model status is the server's code. Any other status, including failures, goes
            // through parseReadabilityServiceResponse, with the real status on the event.
            eventBus.post(when (result.responseStatus) {
                // 422: unprocessable entity
                HttpURLConnection.HTTP_FORBIDDEN, 422 -> ReadabilityResponseEvent(
                        event.requestId,
                        event.url,
                        HttpURLConnection.HTTP_OK,
                        ReadabilityDataModel(statusCode = result.responseStatus))
                else -> ReadabilityResponseEvent(
                        event.requestId,
                        event.url,
                        result.responseStatus,
                        parseReadabilityServiceResponse(result))
            })

            // If the skip list has still not loaded, for example because the constructor's fetch
            // failed, another fetch is queued with request id 0 after the response is posted.
            if (skipList == null) {
                onEvent(ReadabilitySkiplistRequestEvent(0))
            }
        }
    }

    fun onEvent(event: ReadabilitySkiplistRequestEvent) {
        executeOnThread {
            // Copies the field into a local so the null check smart-casts for the whole when.
            val skiplist = skipList
            when {
                // A cached non-empty list is answered with HTTP_OK and no network call; an empty
                // cached list falls through and is fetched again.
                skiplist != null && !skiplist.isEmpty() -> eventBus.post(ReadabilitySkiplistResponseEvent(
                        event.requestId,
                        HttpURLConnection.HTTP_OK,
                        skiplist))

                else -> {
                    // The two forResource calls address refused_domains under readability.
                    val result = ApiRequestBuilder.create(Constants.rootUrl)
                            .forResource("readability")
                            .forResource("refused_domains")
                            .withHeader("X-Readability", READABILITY_KEY)
                            .verb("GET")
                            .contentJson()
                            .execute()

                    when {
                        result.successWithContent() -> {
                            // Expects a JSON array of strings; the TypeReference keeps the
                            // List<String> element type.
                            val urls = jsonMapper.readValue<List<String>>(
                                    result.responseText,
                                    object : TypeReference<List<String>>() {})
                            // Caches the list before posting, so later content requests on this
                            // handler can filter against it.
                            skipList = ReadabilitySkiplist(urls)
                            eventBus.post(ReadabilitySkiplistResponseEvent(
                                    event.requestId,
                                    result.responseStatus,
                                    skipList))
                        }
                        else -> {
                            // On failure, the server's status is posted with a null list and the
                            // cache is left unchanged, so a later request fetches again.
                            eventBus.post(ReadabilitySkiplistResponseEvent(
                                    event.requestId,
                                    result.responseStatus,
                                    null))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a model that holds only statusCode unless the response succeeded with content,
     * x-remote-status is in 200..299 and content is non-empty.
     */
    private fun parseReadabilityServiceResponse(data: FetchResponse): ReadabilityDataModel {
        var result: ReadabilityDataModel? = null
        var statusCode = 0
        try {
            if (data.successWithContent()) {
                // The remote status comes from the x-remote-status header, not from the HTTP
                // status. If the header is absent, statusCode stays 0 and no content is returned.
                // Example: a header of 404 yields ReadabilityDataModel(statusCode = 404).
                statusCode = (data.getHeaderValue("x-remote-status")?.toInt() ?: statusCode)
                if (statusCode in 200..299) {
                    val json = JSONObject(data.responseText)
                    // optString returns an empty string when content is missing, and the next
                    // check treats that as no article.
                    val content = json.optString("content")
                    if (content.isNotEmpty()) {
                        val title = json.optString("title", "")
                        val author = json.optString("author", "")
                        val imageUrl = json.optString("imageUrl", "")
                        result = ReadabilityDataModel(title, author, imageUrl, content, statusCode)
                    }
                }
            }
        } catch (ex: Exception) {
            // Any exception, such as a non-numeric header or invalid JSON, is logged, and
            // statusCode keeps the value it had reached, for example 0 for a bad header.
            HLog.e(TAG, ex)
        }

        return if (result == null) ReadabilityDataModel(statusCode = statusCode) else result
    }

    companion object {
        /**
         * A public var, read on every request, so a value assigned at runtime applies to later
         * calls.
         */
        var READABILITY_KEY = "YOUR_READABILITY_KEY"
        val TAG = ReadabilityHandler::class.java.simpleName
    }

}
