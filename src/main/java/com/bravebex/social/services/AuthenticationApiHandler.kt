/*
 * Runs the login flow against the server on a background executor, driven by EventBus events. A
 * UserAuthenticatedRequestEvent goes to authenticateThroughServer. It either stores a bravebex
 * token, or first links another provider's token to the stored one with a POST. Either way it then
 * fetches the user's profile and provider list. Results are posted as AuthenticatedEvent and
 * AddingProviderResponseEvent, with the final authenticated state as a sticky event. The stored
 * token is the only state shared between calls, and logout clears it along with the WebView
 * cookies.
 */
package com.bravebex.social.services

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import com.bravebex.common.framework.security.ISecurityContext
import com.bravebex.common.services.IHostedHandler
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.infrastructure.services.AsyncThreadHandler
import com.bravebex.social.services.data.UserAuthenticatedData
import com.bravebex.social.services.events.AddingProviderResponseEvent
import com.bravebex.social.services.events.LogoutRequestEvent
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent
import com.bravebex.social.services.parsers.AuthParser
import com.bravebex.social.services.parsers.CompletionResponse
import com.google.gson.JsonObject
import de.greenrobot.event.EventBus
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.services.network.ApiRequestBuilder
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.ExecutorService

class AuthenticationApiHandler(threadExecutor: ExecutorService,
                               val eventBus: EventBus,
                               val context: Context):
        AsyncThreadHandler(threadExecutor), IHostedHandler {

    /**
     * Set by a bravebex login and cleared by logout. Later logins from other providers are linked
     * to this token.
     */
    private var bravebexToken: String? = null
    private val authParser = AuthParser()

    override fun requireRegisterSticky(): Boolean {
        return true
    }

    /**
     * Moves the network work off the posting thread and onto the executor.
     */
    fun onEvent(event: UserAuthenticatedRequestEvent) {
        executeOnThread(Runnable { authenticateThroughServer(event.data) })
    }

    fun onEvent(event: LogoutRequestEvent) {
        executeOnThread(Runnable { logout() })
    }



    /**
     * A "bravebex" login stores its token and loads the profile. Any other provider is linked to
     * the stored token, and is ignored when no token has been saved yet.
     */
    fun authenticateThroughServer(data: UserAuthenticatedData) {
        // Example: provider "bravebex" with token T stores T and loads the profile with T. A later
        // "facebook" login posts its token to the providers resource using T, and reloads the
        // profile only if that link succeeds.
        if (data.provider == "bravebex") {
            saveBravebexToken(data.providerToken)
            // let skips the profile fetch when the saved token is null.
            bravebexToken?.let { getUser(it) }

        } else  {
            bravebexToken?.let {
                val addProvider = addProvider(data, it)
                // If the link did not succeed, the WebView cookies are cleared and no profile
                // fetch happens.
                if (addProvider.success)
                    getUser(it)
                else
                    clearCookies()
            }
        }
    }

    /**
     * Posts a loading status, then POSTs name and token to users/me/providers, authorised by the
     * bravebex token. A successful response with content, or a 403, has its body parsed into a
     * CompletionResponse, which is posted with its code as SUCCESS or PERMANENT_ERROR. Any other
     * status, or an exception, posts PERMANENT_ERROR with a message and no code.
     */
    private fun addProvider(data: UserAuthenticatedData, bravebexToken: String): CompletionResponse {
        eventBus.post(AuthenticatedEvent(SocialBaseEvent.STATUS_LOADING))

        val requestObject = JsonObject()
        requestObject.addProperty("name", data.provider)
        requestObject.addProperty("token", data.providerToken)

        // Returned unchanged for a status that is neither successful nor 403, or when anything
        // throws, including JSON parsing.
        var completionResponse = CompletionResponse()

        try {
            val request = ApiRequestBuilder
                    .create(SocialConstants.getRootUrl())
                    .forResource("users")
                    .forResource("me")
                    .forResource("providers")
                    .withUserToken(bravebexToken)
                    .withJsonBody(requestObject)
                    .verb("POST")
            val response = request.contentJson().execute()

            if (response.successWithContent()) {
                // The guard builds the format string only when HLog is available.
                if (HLog.isAvailable()) {
                    HLog.d(TAG, String.format(Locale.ENGLISH, "requestAddingProvider: %d %s %s",
                            response.responseStatus, request.url, response.responseText))
                }

                completionResponse = authParser.parseCompletionResponse(JSONObject(response.responseText))

                eventBus.post(AddingProviderResponseEvent(
                        IResponseEvent.SUCCESS, completionResponse.code))
            } else if (response.responseStatus == HttpURLConnection.HTTP_FORBIDDEN) {
                completionResponse = authParser.parseCompletionResponse(JSONObject(response.responseText))

                eventBus.post(AddingProviderResponseEvent(
                        IResponseEvent.PERMANENT_ERROR, completionResponse.code))
            } else {
                eventBus.post(AddingProviderResponseEvent(
                        IResponseEvent.PERMANENT_ERROR,
                        null,
                        "Server returns code: ${response.responseStatus}"))
            }
        } catch (ex: Exception) {
            HLog.e(TAG, "Error in requestAddingProvider: " + ex.message)
            eventBus.post(AddingProviderResponseEvent(
                    IResponseEvent.PERMANENT_ERROR, null, "Exception: ${ex.message}"))
        }

        return completionResponse
    }

    /**
     * Posts loading, then requests users/me with the FIELDS list. It replaces the sticky
     * AuthenticatedEvent with LOADED when a profile was parsed, or FAILED otherwise. The bundle
     * carries the token and userId "me" in both cases.
     */
    private fun getUser(bravebexToken: String) {
        HLog.d(TAG, "getUser")

        val bundle = Bundle()
        bundle.putString("token", bravebexToken)
        bundle.putString("userId", "me")

        eventBus.post(AuthenticatedEvent(SocialBaseEvent.STATUS_LOADING))

        val request = ApiRequestBuilder
                .create(SocialConstants.getRootUrl())
                .forResource("users")
                .forResource("me")
                .contentJson()
                .withUserToken(bravebexToken)
                .withParameter("fields", FIELDS)

        var profileItem: ProfileItem? = null
        // Stays empty when the request fails. If profile parsing succeeds but provider parsing
        // throws, the event is LOADED with this empty list.
        var securityContexts: List<ISecurityContext>? = emptyList()

        try {
            val response = request.execute()
            if (response.successWithContent()) {
                profileItem = authParser.parseProfile(JSONObject(response.responseText))
                // Marks the fetched profile as the signed-in user's own.
                profileItem.isOwnProfile = true

                securityContexts = parseProviders(response.responseText)
            }
        } catch (e: Exception) {
            HLog.e(TAG, e)
        }

        eventBus.removeStickyEvent(AuthenticatedEvent::class.java)
        eventBus.postSticky(AuthenticatedEvent(
                if (profileItem == null) SocialBaseEvent.STATUS_FAILED else SocialBaseEvent.STATUS_LOADED,
                bundle,
                profileItem,
                securityContexts,
                bravebexToken))
    }

    /**
     * Maps each entry of the providers array to a security context by its name; facebook entries
     * also parse data from the entry itself. Unknown names are logged and skipped, so the result
     * can be shorter than the array. Example: bravebex, twitter, firebase gives two contexts.
     */
    private fun parseProviders(json: String?): List<ISecurityContext> {
        val securityContexts = mutableListOf<ISecurityContext>()
        val obj = JSONObject(json)
        val providers = obj.optJSONArray("providers")
        // With an empty array the range 0..-1 is empty, and the loop body never runs.
        for (i in 0..providers.length() - 1) {
            val provider = providers.getJSONObject(i)
            // A missing name falls back to the default and lands in the else branch.
            val name = provider.optString("name", "")

            when(name) {
                "bravebex" -> securityContexts.add(BravebexSecurityContext())
                "facebook" -> securityContexts.add(FacebookSecurityContext(
                        FacebookSecurityContext.parseFacebookProvider(provider)))
                "digits" -> securityContexts.add(DigitsSecurityContext())
                "firebase" -> securityContexts.add(FirebaseSecurityContext())
                else -> HLog.e(TAG, "Security context type $provider is not handled")
            }
        }

        return securityContexts
    }

    /**
     * A null value clears the stored token. Later non-bravebex logins are then ignored until the
     * next bravebex login.
     */
    private fun saveBravebexToken(bravebexToken: String?) {
        this.bravebexToken = bravebexToken
    }

    /**
     * Posts FAILED as the sticky authenticated state, so subscribers that register later also see
     * a logged-out user, then clears the WebView cookies.
     */
    private fun logout() {
        saveBravebexToken(null)
        eventBus.postSticky(AuthenticatedEvent(SocialBaseEvent.STATUS_FAILED))

        clearCookies()
    }

    private fun clearCookies() {
        // API 22 and up uses removeAllCookies with no callback, then flush to persist the change.
        // Older versions wrap the deprecated removal calls in a CookieSyncManager sync session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            HLog.d(TAG, "Using clearCookies code for API >=22")
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            HLog.d(TAG, "Using clearCookies code for API <22")
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    companion object {

        private val TAG = AuthenticationApiHandler::class.java.simpleName

        /**
         * Comma-separated field list, sent as the fields query parameter of the profile request.
         */
        private val FIELDS = "_id," +
                "email," +
                "username," +
                "firstName," +
                "lastName," +
                "providers," +
                "connectionCount," +
                "title," +
                "referralsCount," +
                "achievements"
    }
}
