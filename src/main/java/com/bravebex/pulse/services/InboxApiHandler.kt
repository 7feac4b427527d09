/*
 * Receives InboxRequestEvent objects and passes each one to executeOnThread. That work sends the
 * event's type and data to the inbox resource as a JSON body, together with the user token from
 * getToken. A failure is only logged with the response status; nothing is posted back, so the
 * sender is never told the outcome.
 */
package com.bravebex.pulse.services

import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.IFetcher
import com.bravebex.infrastructure.network.INetworkConfiguration
import com.bravebex.infrastructure.network.successWithContent

import `in`.bravebex.social.services.AuthorizedApiBaseHandler
import `in`.bravebex.social.services.network.ApiRequestBuilder

import java.util.concurrent.ExecutorService

class InboxApiHandler(
        threadExecutor: ExecutorService,
        private val fetcher: IFetcher,
        private val networkConfiguration: INetworkConfiguration
): AuthorizedApiBaseHandler(threadExecutor) {
    override fun requireRegisterSticky(): Boolean {
        return false
    }

    fun onEvent(event: InboxRequestEvent) {
        executeOnThread {
            sendDataToInbox(event.type, event.data)
        }
    }

    /**
     * Builds a new request on each call from the injected configuration and fetcher, then runs it
     * synchronously inside the queued work.
     */
    fun sendDataToInbox(type: String, data: Any) {
        val response = ApiRequestBuilder.create(networkConfiguration, fetcher)
                .forResource("inbox")
                .contentJson()
                .withObjectBody(InboxItem(type, data))
                .withUserToken(getToken())
                .execute()

        if (!response.successWithContent()) {
            HLog.e(TAG, "Server returns code ${response.responseStatus}")
        }
    }

    /**
     * Wraps the body that is sent: the event's data travels under payload, next to its type.
     */
    data class InboxItem(
            val type: String,
            val payload: Any
    )

    companion object {
        /**
         * Uses the fully qualified class name as the log tag.
         */
        val TAG = InboxApiHandler::class.java.name
    }
}
