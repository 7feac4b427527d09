/*
 * Uploads the contacts passed in the request bundle as JSON to users/me/share-contacts and reports
 * the outcome through SocialUserPhonesSharingEvent. A token is required: without one,
 * STATUS_NOT_AUTHORIZED is posted and nothing is sent. Otherwise a loading event is posted first,
 * followed by LOADED or FAILED. The final status comes from the parsed response body, and it is
 * FAILED on any exception, a non-success reply, or a missing contacts list.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.social.services.models.UserContacts
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import de.greenrobot.event.EventBus

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.events.SocialUserPhonesSharingEvent
import `in`.bravebex.social.services.network.ApiRequestBuilder

import java.util.Locale

internal class ShareContactsSubhandler(
    val eventBus: EventBus,
    tokenProvider: IAuthDataProvider
) : SocialSubhandler(tokenProvider) {

    override val identitiesCanHandle: List<Int>
        get() = listOf(SocialRequestEvent.REQUEST_SHARE_USER_PHONES)

    override fun handle(event: SocialRequestEvent) {
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_SHARE_USER_PHONES -> requestShareUserPhones(event.bundle, event.requestIdentity)
        }
    }

    private fun requestShareUserPhones(bundle: Bundle, requestId: Int) {

        val profileToken = token

        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(
                SocialUserPhonesSharingEvent(requestId, SocialBaseEvent.STATUS_NOT_AUTHORIZED)
            )
            return
        }

        eventBus.post(
            SocialUserPhonesSharingEvent(requestId, SocialBaseEvent.STATUS_LOADING)
        )

        var isSuccessful = false
        try {
            // Without a contacts list no request is made, and the event below reports
            // STATUS_FAILED.
            val contacts = bundle.getParcelableArrayList<UserContacts>("contacts")

            if (contacts != null) {

                // Body shape: {"contacts":[{"phones":[...],"emails":[...]}, ...]}, where each
                // contact contributes only its phones and emails.
                val jsonObject = JsonObject()
                val jsonArray = JsonArray()

                for (c in contacts) {

                    val phonesArray = JsonArray()

                    for (ph in c.phones) {
                        phonesArray.add(ph)
                    }

                    val emailsArray = JsonArray()

                    for (e in c.emails) {
                        emailsArray.add(e)
                    }

                    val obj = JsonObject()

                    obj.add("phones", phonesArray)
                    obj.add("emails", emailsArray)

                    jsonArray.add(obj)
                }

                jsonObject.add("contacts", jsonArray)

                val requestBuilder = ApiRequestBuilder.create(Constants.rootUrl)
                        .forResource("users").forResource("me").forResource("share-contacts")
                        .withUserToken(profileToken)
                        .withJsonBody(jsonObject).verb("POST")

                // contentJson is applied before execute so that the request goes out as a JSON
                // body.
                val result = requestBuilder.contentJson().execute()

                if (result.successWithContent()) {
                    // The log line is formatted only when HLog.isAvailable() returns true.
                    if (HLog.isAvailable()) {
                        HLog.d(TAG, String.format(Locale.ENGLISH, "requestShareUserPhones: %d %s %s", result.responseStatus, requestBuilder.url, result.responseText))
                    }

                    // A non-success response skips this step and leaves isSuccessful false.
                    isSuccessful = parseSuccessfulResponse(result.responseText)
                }


            }
        } catch (ex: Exception) {
            // Any failure, including a problem reading the parcelled contacts, is logged and ends
            // as STATUS_FAILED.
            HLog.e(TAG, "Error in requestShareUserPhones: " + ex.message)
        }

        eventBus.post(
            SocialUserPhonesSharingEvent(
                requestId,
                if (isSuccessful) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED
            )
        )
    }
}
