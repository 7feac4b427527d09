/*
 * Handles Twitter requests that arrive on an EventBus: posting a status, trading a stored verifier
 * and request token for an access token, and fetching a request token to build an authorization
 * URL. onEvent picks the handler, network work runs through executeOnThread, and each outcome is
 * posted back with the original requestId. A private SharedPreferences file named after the class
 * holds the access token, token secret, verifier and request token. So setVerifiers must run
 * before an access token can be obtained, and a tweet needs a stored access token. Every call is
 * signed with OAuth 1.0 HMAC-SHA1, which the companion object builds.
 */
package com.bravebex.social.services

import android.content.Context
import android.content.SharedPreferences
import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.social.services.events.TwitterAuthUrlResponse
import com.bravebex.social.services.events.TwitterRequestEvent
import com.bravebex.social.services.events.TwitterResponse
import de.greenrobot.event.EventBus
import `in`.bravebex.social.R
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.services.AuthorizedApiBaseHandler
import `in`.bravebex.social.services.network.ApiRequestBuilder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.regex.Pattern
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Listens for TwitterRequestEvent and answers with TwitterResponse or TwitterAuthUrlResponse on
 * the same eventBus.
 */
class TwitterApiHandler(
        threadExecutor: ExecutorService,
        val eventBus: EventBus,
        val context: Context)
    : AuthorizedApiBaseHandler(threadExecutor) {

    /**
     * Called by greenrobot EventBus by method-name convention; a requestMean matching none of the
     * three constants is dropped with no response posted.
     */
    fun onEvent(event: TwitterRequestEvent) {
        val requestMean = event.requestMean
        if (requestMean == TwitterRequestEvent.REQUEST_TWITTER_ACCESS_TOKEN) {
            requestAccessToken(event)
        } else if (requestMean == TwitterRequestEvent.REQUEST_TWITTER_POST) {
            requestTweet(event)
        } else if (requestMean == TwitterRequestEvent.REQUEST_AUTH_URL) {
            requestAuthUrl(event)
        }
    }

    private fun requestTweet(event: TwitterRequestEvent) {
        val bundle = event.bundle
        val tweet = bundle?.getString(TwitterRequestEvent.STATUS)

        // Also catches a null bundle, since the safe call then yields a null tweet.
        if (tweet.isNullOrEmpty()) {
            HLog.d(TAG, "Status is empty in request tweet")
            eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_FAILED))
            return
        }

        val accessToken = getAccessToken(context)
        // getAccessToken returns "" when nothing is stored, so this reports not-authorized rather
        // than failed, which lets the caller start the auth flow.
        if (accessToken.isNullOrEmpty()) {
            HLog.d(TAG, "Access token is empty in request tweet")
            eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_NOT_AUTHORIZED))
            return
        }

        val method = "POST"
        val url = "${apiUrl()}/1.1/statuses/update.json"
        // Sorted here because computeSignature joins pairs in map order.
        val authParams = getAuthParams(context).toSortedMap()
        authParams.put("oauth_token" , accessToken)
        // status is added only to the signed parameters, because OAuth signs query parameters too;
        // getAuthHeader filters it back out of the header.
        authParams.put("status", tweet!!)

        executeOnThread {
            // The query value uses the same encode as the signature, so the server rebuilds the
            // same base string.
            val response = ApiRequestBuilder
                    .createJson("$url?status=${encode(tweet)}")
                    .withHeader("Authorization", getAuthHeader(context, method, url, authParams, getSecret(context)))
                    .verb(method)
                    .execute()


            // Any response that does not pass successWithContent is reported as failed.
            if (response.successWithContent()) {
                eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_LOADED))
            } else {
                eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_FAILED))
            }
        }
    }

    private fun requestAccessToken(event: TwitterRequestEvent) {
        // A stored token skips the network call and just continues the chain.
        val loggedIn = !getAccessToken(context).isNullOrEmpty()
        if (loggedIn) {
            // Chaining: the next requestMean is popped from nextRequests and reposted with the
            // rest of the list and the same bundle. For example, a list holding only
            // REQUEST_TWITTER_POST becomes a post request with an empty list.
            if (event.nextRequests.size > 0) {
                eventBus.post(TwitterRequestEvent(event.requestId, event.nextRequests.pop(), event.nextRequests, event.bundle))
            } else {
                eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_LOADED))
            }

            return
        }

        // Both values come from setVerifiers; an empty verifier means that step has not happened.
        val (verifier, requestToken) = getVerifiers(context)
        if (verifier.isNullOrEmpty()) {
            HLog.d(TAG, "verifier is empty in request access token")
            eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_NOT_AUTHORIZED))
            return
        }

        val method = "POST"
        val url = "${apiUrl()}/oauth/access_token"
        val authParams = getAuthParams(context).toSortedMap()
        authParams.put("oauth_token" , requestToken)
        authParams.put("oauth_verifier" , verifier)

        executeOnThread {
            val response = ApiRequestBuilder
                    .createJson(url)
                    .withHeader("Authorization", getAuthHeader(context, method, url, authParams, getSecret(context)))
                    .verb(method)
                    .execute()

            // The body is form-encoded, like "oauth_token=abc&oauth_token_secret=def&user_id=1".
            // The lazy ".*?&" stops at the first "&", so it matches "oauth_token=abc&", and the
            // two replaces reduce it to "abc".
            if (response.successWithContent()) {
                var tokenFound = false
                var pattern = Pattern.compile("oauth_token=.*?&")
                var matcher = pattern.matcher(response.responseText)
                if (matcher.find()) {
                    val token = matcher.group().replace("oauth_token=", "").replace("&", "")
                    if (!token.isNullOrEmpty()){
                        setAccessToken(context, token)
                        tokenFound = true
                    }
                }

                var secretFound = false
                // The pattern "oauth_token=" cannot match inside "oauth_token_secret=", because
                // the underscore differs from "="; this separate pattern picks out the secret.
                pattern = Pattern.compile("oauth_token_secret=.*?&")
                matcher = pattern.matcher(response.responseText)
                if (matcher.find()) {
                    val secret = matcher.group().replace("oauth_token_secret=", "").replace("&", "")
                    if (!secret.isNullOrEmpty()){
                        setSecret(context, secret)
                        secretFound = true
                    }
                }

                // A queued follow-up takes precedence and is posted whether or not both token and
                // secret were found.
                if (event.nextRequests.size > 0) {
                    eventBus.post(TwitterRequestEvent(event.requestId, event.nextRequests.pop(), event.nextRequests, event.bundle))
                } else if (tokenFound && secretFound) {
                    eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_LOADED))
                } else {
                    eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_FAILED))
                }
            } else {
                eventBus.post(TwitterResponse(event.requestId, event.requestMean, SocialBaseEvent.STATUS_FAILED))
            }
        }
    }

    /**
     * getRequestToken makes a blocking network call, so the whole step runs on the executor.
     */
    private fun requestAuthUrl(event: TwitterRequestEvent) {
        executeOnThread {
            val requestToken = getRequestToken()
            if (requestToken.isNotEmpty()) {
                // The request token is returned too, so the caller can later hand it to
                // setVerifiers with the verifier from the callback.
                val url =  "${apiUrl()}/oauth/authorize?oauth_token=${requestToken}"
                eventBus.post(TwitterAuthUrlResponse(event.requestId, SocialBaseEvent.STATUS_LOADED, url, requestToken))
            } else {
                eventBus.post(TwitterAuthUrlResponse(event.requestId, SocialBaseEvent.STATUS_FAILED))
            }
        }
    }


    /**
     * Blocking; signed with no oauth_token and an empty token secret, so the HMAC key is
     * "consumerSecret&". Returns "" on any failure or unmatched body.
     */
    private fun getRequestToken(): String {
        val method = "POST"
        val url = "${apiUrl()}/oauth/request_token"
        val authParams = getAuthParams(context).toSortedMap()

        val response = ApiRequestBuilder
                .createJson(url)
                .withHeader("Authorization", getAuthHeader(context, method, url, authParams, ""))
                .verb(method)
                .execute()

        if (response.successWithContent()) {
            val pattern = Pattern.compile("oauth_token=.*?&")
            val matcher = pattern.matcher(response.responseText)
            if (matcher.find()) {
                val token = matcher.group().replace("oauth_token=", "").replace("&", "")
                if (!token.isNullOrEmpty()){
                    return token
                }
            }
        }

        return ""
    }

    companion object {
        private val TAG = TwitterApiHandler::class.java.simpleName

        /**
         * Keys inside the class's SharedPreferences file.
         */
        private const val SECRET = "secret"

        /** System properties: Twitter's API host (default https://api.twitter.com) and the app's consumer key and secret. */
        const val API_URL_PROPERTY = "bravebex.twitterApiUrl"
        const val KEY_PROPERTY = "bravebex.twitterKey"
        const val SECRET_PROPERTY = "bravebex.twitterSecret"

        /**
         * Built on each call, so a changed property takes effect on the next request.
         */
        private fun apiUrl() = Constants.urlSetting(API_URL_PROPERTY, "https://api.twitter.com")

        private const val ACCESS_TOKEN = "accessToken"
        private const val VERIFIER = "verifier"
        private const val REQUEST_TOKEN = "requestToken"

        /**
         * Both values go in one edit; apply updates the in-memory preferences at once and writes
         * to disk later.
         */
        fun setVerifiers(context: Context, verifier: String, requestToken: String) =
                getPreferences(context).edit()
                        .putString(VERIFIER, verifier)
                        .putString(REQUEST_TOKEN, requestToken)
                        .apply()

        /**
         * The "" defaults make missing keys come back as empty strings.
         */
        fun getVerifiers(context: Context): Pair<String, String> =
                with(getPreferences(context)) {
                    Pair(getString(VERIFIER, "")!!, getString(REQUEST_TOKEN, "")!!)
                }

        /**
         * One private preferences file, named by TAG, holds every stored value.
         */
        private fun getPreferences(context: Context) : SharedPreferences =
                context.getSharedPreferences(TAG, Context.MODE_PRIVATE)

        private fun setSecret(context: Context, secret: String) =
                getPreferences(context).edit().putString(SECRET, secret).apply()

        private fun setAccessToken(context: Context, accessToken: String) =
                getPreferences(context).edit().putString(ACCESS_TOKEN, accessToken).apply()

        private fun getSecret(context: Context): String =
                getPreferences(context).getString(SECRET, "")!!

        private fun getAccessToken(context: Context): String =
                getPreferences(context).getString(ACCESS_TOKEN, "")!!

        // Percent-encoding as OAuth expects: "*" and spaces escaped, "~" left as is
        private fun encode(value: String): String {
            var encoded: String? = ""
            try {
                // UTF-8 is always supported, but on an exception encoded stays "" and the result
                // is empty.
                encoded = URLEncoder.encode(value, "UTF-8")
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            // URLEncoder does form encoding, so the loop rewrites it: "a b*~" becomes "a+b*%7E"
            // and then "a%20b%2A~".
            var sb = ""
            var i = 0
            while (i < encoded!!.length) {
                val focus = encoded[i]
                if (focus == '*') {
                    sb += "%2A"
                } else if (focus == '+') {
                    sb += "%20"
                } else if (focus == '%' && i + 1 < encoded.length && encoded[i + 1] == '7' && encoded[i + 2] == 'E') {
                    sb += '~'
                    i += 2
                } else {
                    sb += focus
                }
                i++
            }

            return sb
        }

        /**
         * A random UUID with its dashes removed: 32 hex characters used as the nonce.
         */
        private fun generateRandomString(): String =
            UUID.randomUUID().toString().replace("-", "")

        private fun computeSignature(method: String, url: String,
                             params: MutableMap<String, String>,
                             consumerSecret: String, tokenSecret: String) : String {

            // Pairs are joined in map iteration order, which is key order for the sorted maps
            // passed in. {oauth_nonce=n, status=hi there} gives "oauth_nonce=n&status=hi%20there".
            val paramsString = params.map { encode(it.key) + "=" + encode(it.value) }
                    .joinToString("&")


            // The joined string is encoded again, so "=" becomes "%3D" and "&" becomes "%26" in
            // the base string "POST&<url>&<params>".
            val valueString = method + "&" + encode(url) + "&" + encode(paramsString)
            // Both parts are always present, so an empty token secret still leaves the trailing
            // "&".
            val keyString = encode(consumerSecret) + "&" + encode(tokenSecret)

            return hmacsha1(valueString, keyString)
        }

        /**
         * HMAC-SHA1 over the UTF-8 bytes, Base64-encoded with NO_WRAP so no newline ends up in the
         * header.
         */
        private fun hmacsha1(value: String, key: String): String {
            val type = "HmacSHA1"
            val secret = SecretKeySpec(key.toByteArray(), type)
            val mac = Mac.getInstance(type)
            mac.init(secret)
            val bytes = mac.doFinal(value.toByteArray())

            return String(android.util.Base64.encode(bytes, android.util.Base64.NO_WRAP))
        }

        /**
         * New on every call, so each request gets a fresh nonce and a timestamp in whole seconds.
         * The consumer key comes from a system property, falling back to the string resource.
         */
        private fun getAuthParams(context: Context) =
            mutableMapOf(
                    "oauth_consumer_key" to System.getProperty(KEY_PROPERTY, context.getString(R.string.twitter_key)),
                    "oauth_nonce" to encode(generateRandomString()),
                    "oauth_signature_method" to "HMAC-SHA1",
                    "oauth_timestamp" to (System.currentTimeMillis() / 1000).toString(),
                    "oauth_version" to "1.0")

        private fun getAuthHeader(context: Context, method: String, url: String,
                                  authParams: MutableMap<String, String>,
                                  tokenSecret: String): String {
            val consumerSecret = System.getProperty(SECRET_PROPERTY, context.getString(R.string.twitter_secret))
            // The signature is computed before oauth_signature is added, so it is not part of its
            // own base string. It is encoded because Base64 can contain "+", "/" and "=".
            authParams.put("oauth_signature", encode(computeSignature(method, url, authParams, consumerSecret, tokenSecret)))

            // status travels in the query string and is left out here; the remaining pairs keep
            // the map's sorted order, as in OAuth oauth_consumer_key="k",oauth_nonce="…",…
            val authHeader = "OAuth " + authParams
                    .filterKeys { it != "status" }
                    .map { it.key + "=" + "\"" + it.value + "\"" }
                    .joinToString(",")

            return authHeader
        }
    }
}
