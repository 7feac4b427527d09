/*
 * Serves two notification requests from SocialRequestEvent and reports each through eventBus.
 * requestPushTopics fetches the topic list and posts SocialPushTopicsEvent.
 * requestRegistrationDevice sends a device token with PUT and posts SocialRegistrationDeviceEvent.
 * Each request posts LOADING and then one final LOADED or FAILED event. Device registration also
 * has early NOT_AUTHORIZED or FAILED outcomes that skip LOADING.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.FetchResponse
import com.bravebex.infrastructure.network.successWithContent
import com.google.gson.JsonObject

import de.greenrobot.event.EventBus

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialPushTopicsEvent
import `in`.bravebex.social.events.SocialRegistrationDeviceEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.services.network.ApiRequestBuilder

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONException

internal class NotificationsSubhandler(
        val eventBus: EventBus,
        tokenProvider: IAuthDataProvider
) : SocialSubhandler(tokenProvider) {

    override val identitiesCanHandle: List<Int> get() {
        return listOf(SocialRequestEvent.REQUEST_PUSH_TOPICS,
                SocialRequestEvent.REQUEST_REGISTRATION_DEVICE)
    }

    override fun handle(event: SocialRequestEvent) {
        when(event.requestMean) {
            SocialRequestEvent.REQUEST_PUSH_TOPICS -> requestPushTopics(event.requestIdentity, event.bundle)
            SocialRequestEvent.REQUEST_REGISTRATION_DEVICE ->
                requestRegistrationDevice(event.requestIdentity, event.bundle)
        }
    }

    /**
     * There is no token check here, and the LOADING event is posted without the bundle.
     */
    private fun requestPushTopics(requestIdentity: Int, bundle: Bundle) {
        var resultTopics: ArrayList<String>? = null

        eventBus.post(SocialPushTopicsEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))

        try {
            val request: ApiRequestBuilder = ApiRequestBuilder.create(Constants.rootUrl)
                    .withUserToken(token)
                    .forResource("notification")
                    .forResource("available-topics")
            val result: FetchResponse = request.execute()
            // A non-success response leaves resultTopics null, so the final status is FAILED.
            if (!result.successWithContent()) {
                HLog.e(TAG, "requested topics list is empty")
            } else {
                // parseTopicsList never returns null, so a malformed body still ends as LOADED
                // with an empty or partial list.
                resultTopics = parseTopicsList(result.responseText)
            }
        } catch (e: Exception) {
            HLog.d(TAG, "push topics request", e)
        }
        eventBus.post(SocialPushTopicsEvent(requestIdentity,
                if (resultTopics != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle, resultTopics));
    }

    private fun requestRegistrationDevice(requestIdentity: Int, bundle: Bundle) {
        // profileToken is the user auth token. The local token shadows the property and holds the
        // device token taken from the bundle.
        val profileToken = token
        val token = bundle.getString("token")

        // The auth check comes first, so a request missing both tokens reports NOT_AUTHORIZED
        // rather than FAILED.
        when {
            TextUtils.isEmpty(profileToken) ->
                eventBus.post(SocialRegistrationDeviceEvent(requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED, bundle))
            TextUtils.isEmpty(token) ->
                eventBus.post(SocialRegistrationDeviceEvent(requestIdentity, SocialBaseEvent.STATUS_FAILED, bundle))
            else -> {
                // result becomes true only when parseActionResult accepts a successful response. A
                // failed response or an exception leaves it false, which means FAILED.
                var result = false

                eventBus.post(SocialRegistrationDeviceEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING))

                try {
                    val obj = JsonObject()
                    obj.addProperty("token", token)
                    val responseResult: FetchResponse = ApiRequestBuilder.create(Constants.rootUrl)
                            .forResource("notifications")
                            .forResource("register-device")
                            .withUserToken(profileToken)
                            .contentJson()
                            .withJsonBody(obj)
                            .verb("PUT")
                            .execute()

                    if (!responseResult.successWithContent()) {
                        HLog.e(TAG, java.lang.String.format("registration device with token %s", token))
                    } else {
                        result = parseActionResult(responseResult.responseText)
                    }
                } catch (e: Exception) {
                    HLog.d(TAG, "registration device request", e)
                }
                eventBus.post(SocialRegistrationDeviceEvent(requestIdentity,
                        if (result) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle))
            }
        }
    }

    /**
     * A JSONException stops the loop, but entries read before the bad index are kept.
     */
    private fun parseTopicsList(json: String): ArrayList<String> {
        val resultTopics = ArrayList<String>()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                resultTopics.add(arr.getString(i))
            }
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }

        return resultTopics
    }
}
