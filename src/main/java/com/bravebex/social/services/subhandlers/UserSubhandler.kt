/*
 * Handles the update-user-info request. It posts LOADING, sends a PUT to the user URL through
 * Tools.fetchData with a JSON body of the profile fields present in the bundle, and posts LOADED
 * or FAILED based on the reply. Unlike SharingSubhandler, it posts LOADING before looking at the
 * token and sends the request even without one, leaving out the Authorization header.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.utils.HLog

import de.greenrobot.event.EventBus

import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.events.SocialUpdateUserResultEvent
import `in`.bravebex.social.services.network.Tools

import org.json.JSONObject

internal class UserSubhandler(
    val eventBus: EventBus,
    tokenProvider: IAuthDataProvider
) : SocialSubhandler(tokenProvider) {
    override val identitiesCanHandle: List<Int>
        get() = listOf(SocialRequestEvent.REQUEST_UPDATE_USER_INFO)

    override fun handle(event: SocialRequestEvent) {
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_UPDATE_USER_INFO -> requestUpdateUser(event.bundle, event.requestIdentity)
        }
    }

    private fun requestUpdateUser(bundle: Bundle, requestId: Int) {
        val token = token
        // Falls back to "me" when the bundle has no "userId" key, so the request then targets the
        // current user.
        val userId = bundle.getString("userId", "me")
        eventBus.post(SocialUpdateUserResultEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))
        try {
            // Only the content type and an optional bearer token are put in the header bundle.
            val header = Bundle(2)
            header.putString("Content-type", "application/json")
            if (token != null) {
                header.putString("Authorization", "Bearer " + token)
            }
            val jsonObject = JSONObject()
            // Only the keys present in the bundle are sent. In org.json, putting a null value
            // removes that key, so a key present with a null value is also left out.
            if (bundle.containsKey("username")) {
                jsonObject.put("username", bundle.getString("username"))
            }
            if (bundle.containsKey("firstname")) {
                jsonObject.put("firstname", bundle.getString("firstname"))
            }
            if (bundle.containsKey("lastname")) {
                jsonObject.put("lastname", bundle.getString("lastname"))
            }
            if (bundle.containsKey("title")) {
                jsonObject.put("title", bundle.getString("title"))
            }
            val jsonBody = jsonObject.toString()
            val url = SocialConstants.getUserUrl(userId)
            val result = Tools.fetchData(url, jsonBody, header, "PUT")
            if (HLog.isAvailable()) {
                HLog.d(TAG, "update user profile, url: %s, result: %s".format(url, result))
            }
            // Success needs a non-null result with non-empty data and a reply that
            // parseActionResult accepts. For example, an empty body gives FAILED without parsing.
            val isSuccess = if(result != null && !TextUtils.isEmpty(result.data)) {
                parseActionResult(result.data)
            } else {
                false
            }
            eventBus.post(
                SocialUpdateUserResultEvent(
                    requestId,
                    if (isSuccess) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED,
                    bundle
                )
            )
        } catch (ex: Exception) {
            HLog.e(TAG, ex.toString())
        }

    }
}
