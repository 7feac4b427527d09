/*
 * Authenticates against the bravebex endpoints on a background executor and reports each outcome
 * as an event. A BravebexAuthRequestEvent logs in with its permanent key, or registers when the
 * key is null, and the HTTP status and JSON reply become a BravebexAuthResponseEvent. Requests
 * started from a SocialAuthRequestEvent are tagged with SOCIAL_AUTH_REQUEST_ID. Only the
 * successful responses to those requests are written to the preferences and followed by a sticky
 * UserAuthenticatedRequestEvent. A LogoutRequestEvent clears the stored key.
 */
package com.bravebex.handlers

import android.content.Context
import android.os.Bundle
import com.bravebex.common.services.IHostedHandler
import com.bravebex.common.utils.HLog
import com.bravebex.extensions.cast
import com.bravebex.extensions.toList
import com.bravebex.infrastructure.IEventBus
import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.infrastructure.network.IFetcher
import com.bravebex.infrastructure.network.INetworkConfiguration
import com.bravebex.infrastructure.services.AsyncThreadHandler
import com.bravebex.social.services.events.LogoutRequestEvent
import com.bravebex.social.services.data.UserAuthenticatedData
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent
import `in`.bravebex.launcher.AccessTokenPreference
import `in`.bravebex.launcher.BravebexAuthenticationPreference
import `in`.bravebex.social.events.SocialAuthRequestEvent
import `in`.bravebex.social.services.network.ApiRequestBuilder
import org.json.JSONObject
import java.util.concurrent.ExecutorService

/**
 * Each auth request is answered by posting a BravebexAuthResponseEvent on the bus, including when
 * an exception is thrown.
 */
class BravebexAuthHandler(
        private val context: Context,
        threadExecutor: ExecutorService,
        private val eventBus: IEventBus,
        private val networkConfiguration: INetworkConfiguration,
        private val fetcher: IFetcher
) : AsyncThreadHandler(threadExecutor), IHostedHandler {
    companion object {
        val TAG: String = "javaClass"
        /**
         * Marks the requests raised here from a SocialAuthRequestEvent, so that the response
         * handler can tell them apart from requests with other ids.
         */
        private const val SOCIAL_AUTH_REQUEST_ID = -2
    }

    override fun requireRegisterSticky(): Boolean = false

    /**
     * Only the permanent key is cleared, on the executor thread; the stored access token is left
     * unchanged.
     */
    fun onEvent(event: LogoutRequestEvent) {
        executeOnThread {
            BravebexAuthenticationPreference.setPermanentKey(context, null)
        }
    }

    /**
     * A player action that needs a user signs in as the sign-in step does (SignInPresenter): the
     * stored key, else a registration; on success the key and token are stored and the profile is
     * requested.
     */
    fun onEvent(event: SocialAuthRequestEvent) =
            onEvent(BravebexAuthRequestEvent(SOCIAL_AUTH_REQUEST_ID, BravebexAuthenticationPreference.getPermanentKey(context)))

    /**
     * Responses to other request ids, or with any non-SUCCESS status, return at once, so a failed
     * social sign-in leaves the stored key and token untouched.
     */
    fun onEvent(event: BravebexAuthResponseEvent) {
        if (event.request.requestId != SOCIAL_AUTH_REQUEST_ID || event.status != IResponseEvent.SUCCESS) return
        // The stored key is the provider id parsed from the server reply, which a later social
        // request reads back and sends as credentials.
        BravebexAuthenticationPreference.setPermanentKey(context, event.permanentKey)
        AccessTokenPreference.setBraveBexAccessToken(context, event.sessionId)
        eventBus.postSticky(UserAuthenticatedRequestEvent(UserAuthenticatedData("bravebex", event.sessionId)))
    }

    /**
     * The whole exchange runs through executeOnThread, so the caller does not wait for the network
     * call. The result reaches others only as a posted event.
     */
    fun onEvent(event: BravebexAuthRequestEvent) {
        executeOnThread {
            // Any exception, including a JSON parse failure on a 200 reply, ends in the catch
            // block as a TEMPORARY_ERROR.
            try {
                // With a key, log in at auth/bravebex. Without one, POST to register/bravebex with
                // no body.
                if (event.permanentKey != null) {
                    val result = ApiRequestBuilder.create(networkConfiguration, fetcher)
                            .contentJson()
                            .forResource("auth")
                            .forResource("bravebex")
                            .withJsonBodyFromBundle(Bundle().apply {
                                putString("credentials", event.permanentKey)
                            })
                            .verb("POST")
                            .execute()
                    // 200 is success and 400 is a PERMANENT_ERROR carrying the server's message.
                    // Any other status is a TEMPORARY_ERROR; for example, a 503 yields "Response
                    // status is 503".
                    when (result.responseStatus) {
                        200 -> {
                            // A reply without session_token gives an empty sessionId but is still
                            // reported as SUCCESS, provided the key parses.
                            val sessionId = parseToken(result.responseText)
                            // Throws unless profile.providers has exactly one bravebex entry,
                            // which turns this 200 into a TEMPORARY_ERROR from the catch block.
                            val permanentKey = parsePermanentKey(result.responseText)
                            eventBus.post(BravebexAuthResponseEvent(
                                    event,
                                    IResponseEvent.SUCCESS,
                                    sessionId,
                                    permanentKey))
                        }
                        400 -> {
                            // An absent message field gives an empty errorMessage. A body that is
                            // not JSON throws and is reported as a TEMPORARY_ERROR instead.
                            eventBus.post(BravebexAuthResponseEvent(
                                    event,
                                    IResponseEvent.PERMANENT_ERROR,
                                    "",
                                    null,
                                    parseErrorMessage(result.responseText)))
                        }
                        else -> {
                            eventBus.post(BravebexAuthResponseEvent(
                                    event,
                                    IResponseEvent.TEMPORARY_ERROR,
                                    "",
                                    null,
                                    "Response status is " + result.responseStatus))
                        }
                    }
                }
                else {
                    // Registration has no 400 branch, so every non-200 status here is a
                    // TEMPORARY_ERROR.
                    val result = ApiRequestBuilder.create(networkConfiguration, fetcher)
                            .contentJson()
                            .forResource("register")
                            .forResource("bravebex")
                            .verb("POST")
                            .contentJson()
                            .execute()
                    when (result.responseStatus) {
                        200 -> {
                            // Parsed as for a login, so the new permanent key is the bravebex
                            // provider id of the returned profile.
                            val sessionId = parseToken(result.responseText)
                            val permanentKey = parsePermanentKey(result.responseText)
                            eventBus.post(BravebexAuthResponseEvent(
                                    event,
                                    IResponseEvent.SUCCESS,
                                    sessionId,
                                    permanentKey))
                        }
                        else -> {
                            eventBus.post(BravebexAuthResponseEvent(
                                    event,
                                    IResponseEvent.TEMPORARY_ERROR,
                                    "",
                                    null,
                                    "Response status is " + result.responseStatus))
                        }
                    }
                }
            }
            catch (ex: Exception) {
                HLog.e(TAG, "Error in bravebex auth: ${ex.message}")
                // ex.message can be null, and then the response carries a null errorMessage.
                eventBus.post(BravebexAuthResponseEvent(
                        event,
                        IResponseEvent.TEMPORARY_ERROR,
                        "",
                        null,
                        ex.message))
            }
        }

    }

    /**
     * optString yields "" when message is absent. A body that is not a JSON object makes the
     * JSONObject constructor throw JSONException.
     */
    private fun parseErrorMessage(responseText: String): String =
            JSONObject(responseText).optString("message", "")

    /**
     * {"session_token":"t1"} gives "t1"; without that field the result is "".
     */
    private fun parseToken(responseText: String): String =
            JSONObject(responseText).optString("session_token", "")

    /**
     * Unlike the optString calls above, getJSONObject, getJSONArray and getString throw
     * JSONException when a field is missing.
     */
    private fun parsePermanentKey(responseText: String): String {
        val json = JSONObject(responseText)
        val profileJson = json.getJSONObject("profile")
        val providers = profileJson.getJSONArray("providers")
        // single needs exactly one provider named "bravebex"; none or several throw.
        val bravebexProvider = providers.toList().cast<JSONObject>().single {
            // single tests every entry, so an entry without a name throws even when another entry
            // matches.
            it.getString("name") == "bravebex"
        }
        // For providers [{"name":"bravebex","id":"abc"}] this returns "abc".
        return bravebexProvider.getString("id")
    }
}
