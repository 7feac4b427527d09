/*
 * Handles three social requests (share link, referral link and referral-count increase) by making
 * blocking HTTP calls and reporting progress as events on the EventBus. handle dispatches on
 * requestMean to one private method per request kind. Each method posts a LOADING event, builds
 * and executes a request with ApiRequestBuilder against Constants.rootUrl and parses the reply. It
 * then posts a final LOADED or FAILED event with the same requestIdentity, so subscribers can pair
 * it with the earlier LOADING event. The token comes from the base class on every call, and
 * exceptions are caught and logged so that they end as FAILED instead of propagating.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.successWithContent

import de.greenrobot.event.EventBus

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialGetReferralLinkEvent
import `in`.bravebex.social.events.SocialIncreaseReferralCountEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.events.SocialResponseShareLinkEvent
import `in`.bravebex.social.services.network.ApiRequestBuilder

import org.json.JSONException
import org.json.JSONObject

internal class SharingSubhandler(
    val eventBus: EventBus,
    tokenProvider: IAuthDataProvider
) : SocialSubhandler(tokenProvider) {

    /**
     * Lists the same three requestMean values that handle matches, and builds a new list on every
     * read.
     */
    override val identitiesCanHandle: List<Int>
        get() = listOf(
            SocialRequestEvent.REQUEST_INCREASE_REFERRALS_COUNT,
            SocialRequestEvent.REQUEST_REFERRAL_LINK,
            SocialRequestEvent.REQUEST_SHARE_LINK
        )

    /**
     * A requestMean value outside the three branches falls through the when, so no event is posted
     * for it.
     */
    override fun handle(event: SocialRequestEvent) {
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_SHARE_LINK -> requestShareLink(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_REFERRAL_LINK -> requestReferralLink(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_INCREASE_REFERRALS_COUNT -> requestIncreaseReferralCount(event.bundle, event.requestIdentity)
        }
    }

    /**
     * The resource id read from "resourceid" is used as a path segment and is echoed in every
     * event. An empty token posts NOT_AUTHORIZED without a LOADING event, and the server is not
     * called.
     */
    private fun requestShareLink(bundle: Bundle, requestIdentity: Int) {
        val resourceIdentity = bundle.getString("resourceid")
        val profileToken = token
        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(
                SocialResponseShareLinkEvent(
                    requestIdentity,
                    SocialBaseEvent.STATUS_NOT_AUTHORIZED,
                    resourceIdentity
                )
            )
        } else {
            // The link stays empty unless the server returns a url. An HTTP error, an exception or
            // a missing url field therefore all reach the final post as FAILED.
            var link = ""
            eventBus.post(
                SocialResponseShareLinkEvent(
                    requestIdentity,
                    SocialBaseEvent.STATUS_LOADING,
                    resourceIdentity
                )
            )
            try {
                // The payload is built from only the chosen keys of the incoming bundle, so other
                // entries in that bundle are not sent.
                val payload = Bundle()
                if (bundle.containsKey("resource")) {
                    val resource = bundle.getBundle("resource")
                    payload.putBundle("resource", resource)
                }
                // The providers array is always sent, even when it is empty. For example,
                // facebook=true with twitter absent gives ["facebook"], and both absent gives [].
                val providers = ArrayList<String>()
                if (bundle.getBoolean("facebook", false)) {
                    providers.add("facebook")
                }
                if (bundle.getBoolean("twitter", false)) {
                    providers.add("twitter")
                }
                payload.putStringArray("providers", providers.toTypedArray())
                if (bundle.containsKey("id")) {
                    val generatedId = bundle.getString("id")
                    payload.putString("id", generatedId)
                }
                if (bundle.containsKey("message")) {
                    val message = bundle.getString("message")
                    // A message that is present but empty is left out of the payload.
                    if (message!!.isNotEmpty()) {
                        payload.putString("message", message)
                    }
                }
                // Path segments are added in call order: "resources", then the resource id, then
                // "share". The payload is sent as a JSON body on a POST that carries the user
                // token.
                val result = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("resources")
                    .forResource(resourceIdentity)
                    .forResource("share")
                    .withJsonBodyFromBundle(payload)
                    .withUserToken(profileToken)
                    .verb("POST")
                    .contentJson()
                    .execute()
                if (result.successWithContent()) {
                    link = parseShareLink(result.responseText)
                } else {
                    HLog.e(TAG, "requestShareLink for resource %s".format(resourceIdentity))
                }
            } catch (e: Exception) {
                HLog.d(TAG, "requestShareLink for resource", e)
            }

            // The final event carries the original bundle back, so the subscriber gets its request
            // context along with the link.
            eventBus.post(
                SocialResponseShareLinkEvent(
                    requestIdentity,
                    if (TextUtils.isEmpty(link)) SocialBaseEvent.STATUS_FAILED else SocialBaseEvent.STATUS_LOADED,
                    resourceIdentity,
                    link,
                    bundle
                )
            )
        }
    }

    /**
     * Follows the same shape as requestShareLink: NOT_AUTHORIZED when there is no token, otherwise
     * LOADING and then a final status. This request sets no body and no explicit verb.
     */
    private fun requestReferralLink(bundle: Bundle, requestIdentity: Int) {
        val profileToken = token
        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(
                SocialGetReferralLinkEvent(
                    requestIdentity,
                    SocialBaseEvent.STATUS_NOT_AUTHORIZED, bundle
                )
            )
        } else {
            // The url is null until a reply is parsed. optString gives "" when "url" is missing,
            // and TextUtils.isEmpty treats both null and "" as FAILED.
            var url: String? = null
            eventBus.post(SocialGetReferralLinkEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))
            try {
                val result = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("users")
                    .forResource("me")
                    .forResource("referral-link")
                    .withUserToken(profileToken)
                    .execute()
                if (!result.successWithContent()) {
                    HLog.e(TAG, "get referral link request failed")
                } else {
                    // A reply body that is not a JSON object throws here and is caught below,
                    // which leaves url null and the status FAILED.
                    val jsonObject = JSONObject(result.responseText)
                    url = jsonObject.optString("url")
                }
            } catch (e: Exception) {
                HLog.d(TAG, "get referral link request", e)
            }

            eventBus.post(
                SocialGetReferralLinkEvent(
                    requestIdentity,
                    if (TextUtils.isEmpty(url)) SocialBaseEvent.STATUS_FAILED else SocialBaseEvent.STATUS_LOADED,
                    bundle,
                    url
                )
            )
        }
    }

    /**
     * A missing or empty userId posts FAILED at once, with no LOADING event. The token is optional
     * here, unlike in the other two requests.
     */
    private fun requestIncreaseReferralCount(bundle: Bundle, requestIdentity: Int) {
        val profileToken = token
        val userId = bundle.getString("userId")
        if (TextUtils.isEmpty(userId)) {
            eventBus.post(
                SocialIncreaseReferralCountEvent(
                    requestIdentity,
                    SocialBaseEvent.STATUS_FAILED,
                    bundle
                )
            )
        } else {
            var isSuccess = false
            eventBus.post(SocialIncreaseReferralCountEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))
            try {
                val request = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("users")
                    .forResource(userId)
                    .forResource("referral")
                    .verb("POST")
                // The user token is attached only when it exists, so the POST can still go out
                // without one.
                if (!TextUtils.isEmpty(profileToken)) {
                    request.withUserToken(profileToken)
                }
                val result = request.execute()
                if (!result.successWithContent()) {
                    HLog.e(TAG, "increase referral count for userId %s".format(userId))
                } else {
                    // Success needs both an HTTP success with content and a reply that
                    // parseActionResult accepts. Either failing leaves isSuccess false.
                    isSuccess = parseActionResult(result.responseText)
                }
            } catch (e: Exception) {
                HLog.d(TAG, "increase referral count request", e)
            }

            eventBus.post(
                SocialIncreaseReferralCountEvent(
                    requestIdentity,
                    if (isSuccess) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                    bundle
                )
            )
        }
    }

    /**
     * Returns "" for malformed JSON or a missing "url" field, and the caller maps "" to FAILED.
     */
    private fun parseShareLink(json: String): String {
        var link = ""
        try {
            val jsonObject = JSONObject(json)
            link = jsonObject.optString("url", "")
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }
        return link
    }
}
