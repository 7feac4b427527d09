/*
 * Exchanges a Facebook access token for a bravebex session token away from the calling thread.
 * onEvent wraps the work in a Runnable for executeOnThread from AsyncThreadHandler. That work
 * builds and runs a POST through ApiRequestBuilder with the injected configuration and fetcher.
 * The outcome goes back over the same event bus as a LoginFacebookResponseEvent holding the
 * original request.
 */
package com.bravebex.authentication.facebook.handlers

import com.bravebex.common.services.IHostedHandler
import com.bravebex.infrastructure.IEventBus
import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.infrastructure.network.IFetcher
import com.bravebex.infrastructure.network.INetworkConfiguration
import com.bravebex.infrastructure.services.AsyncThreadHandler
import com.google.gson.JsonObject
import `in`.bravebex.social.services.network.ApiRequestBuilder
import org.json.JSONObject
import java.util.concurrent.ExecutorService

/**
 * Facebook login sequence:
 *
 * client: sends 'LoginFacebookRequestEvent'(with facebook-token) to 'FacebookLoginHandler'
 * handler: posts facebook-token to the auth/facebook endpoint
 * server: returns bravebex session token
 * handler: sends the result to client by 'LoginFacebookResponseEvent(bravebex-token)'
 */
class FacebookLoginHandler(
    private val eventBus: IEventBus,
    private val networkConfig: INetworkConfiguration,
    private val fetcher: IFetcher,
    threadExecutor: ExecutorService)
    : AsyncThreadHandler(threadExecutor), IHostedHandler {

    override fun requireRegisterSticky(): Boolean {
        return false
    }

    fun onEvent(event: LoginFacebookRequestEvent) {
        executeOnThread(Runnable {
            try {
                // The forResource calls are chained in order, giving the auth then facebook path,
                // and the body is a JSON object of the form {"access_token": <token>}.
                val fetchResponse = ApiRequestBuilder.create(networkConfig, fetcher)
                    .forResource("auth")
                    .forResource("facebook")
                    .verb("POST")
                    .withJsonBody(JsonObject().apply {
                        addProperty("access_token", event.token)
                    })
                    .contentJson()
                    .execute()

                // success
                if (fetchResponse.successWithContent()) {
                    // If the body is not JSON or lacks session_token, JSONObject throws and the
                    // catch below turns that into a TEMPORARY_ERROR response.
                    val bravebexToken = fetchResponse.responseText.extractBravebexToken()
                    eventBus.post(LoginFacebookResponseEvent(event, IResponseEvent.SUCCESS, bravebexToken))
                } else {
                    eventBus.post(LoginFacebookResponseEvent(event, IResponseEvent.TEMPORARY_ERROR, null))
                }
            } catch (e: Exception) { // error
                // Exceptions from building, executing or parsing end here, so the client still
                // gets a response, with a null token.
                eventBus.post(LoginFacebookResponseEvent(event, IResponseEvent.TEMPORARY_ERROR, null))
            }
        })
    }

    private fun String.extractBravebexToken(): String {
        return JSONObject(this).getString("session_token")
    }
}
