/*
 * Handles upload request events from the event bus by running add, update or list calls against
 * the uploads API on the executor, and reports each outcome back on the same bus. onEvent is the
 * only entry point: it checks the token and then hands one of three private workers to the
 * executor. The token and Facebook context come from the base handler. The list call converts the
 * JSON array it receives into UploadData through the companion parsers. Each of the three handled
 * request kinds ends by posting a status event, whether it succeeds or fails.
 */
package com.bravebex.social.services

import android.os.Bundle
import android.text.TextUtils
import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.getHeaderValue
import de.greenrobot.event.EventBus
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.UploadRequestEvent
import `in`.bravebex.social.events.UploadStatusReceivedEvent
import `in`.bravebex.social.events.UploadUpdateEvent
import `in`.bravebex.social.events.UploadsReceivedEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.services.AuthorizedApiBaseHandler
import `in`.bravebex.social.services.data.UploadData
import `in`.bravebex.social.services.network.ApiCollectionParameters
import `in`.bravebex.social.services.network.ApiRequestBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.ExecutorService

class FacebookUploadHandler(threadExecutor: ExecutorService,
                            val eventBus: EventBus = EventBus.getDefault())
    : AuthorizedApiBaseHandler(threadExecutor) {

    fun onEvent(event: UploadRequestEvent) {
        val token = token

        // Listing is allowed without a token, and getUploads then sends an empty one. Add and
        // update need a non-empty token; without it, a not-authorized status is posted on the
        // calling thread and nothing is queued.
        if (!token.isNullOrEmpty() || UploadRequestEvent.REQUEST_UPLOADS == event.requestMean) {
            executeOnThread(Runnable {
                // A requestMean that matches none of the three branches does nothing and posts no
                // event.
                when (event.requestMean) {
                    UploadRequestEvent.REQUEST_ADD_UPLOAD ->
                        addUpload(event)
                    UploadRequestEvent.REQUEST_UPDATE_UPLOAD ->
                        updateUpload(event)
                    UploadRequestEvent.REQUEST_UPLOADS ->
                        getUploads(event.requestIdentity, event.parameters, event.profile, event.filter)
                }
            })
        } else {
            eventBus.post(UploadStatusReceivedEvent(event, event.requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED, null))
        }
    }

    private fun addUpload(request: UploadRequestEvent) {
        val ownerFacebookId: String?
        val facebookContext = facebookContext

        // The owner id comes from the Facebook context. If there is no context, the upload fails
        // before any network call is made.
        if (facebookContext != null) {
            ownerFacebookId = facebookContext.getFacebookProfileId()
        } else {
            HLog.w(TAG, "Error in addUpload: not found owner id")

            eventBus.post(
                    UploadStatusReceivedEvent(request, request.requestIdentity, SocialBaseEvent.STATUS_FAILED, null))
            return
        }

        val uploadData = request.data
        val requestId = request.requestIdentity

        HLog.d(TAG, "addUpload")

        try {
            val parameters = Bundle()
            parameters.putString("resourceId", uploadData.resourceId)
            parameters.putString("source", "facebook")
            parameters.putInt("duration", uploadData.duration)
            parameters.putString("title", uploadData.title)
            parameters.putString("icon", uploadData.icon)
            parameters.putString("ownerFacebookId", ownerFacebookId)
            parameters.putStringArray("metaTags", uploadData.metaTags.toTypedArray())

            // The POST response status is never inspected, so success is posted whenever execute
            // returns without throwing, unlike updateUpload.
            ApiRequestBuilder.createJson(Constants.rootUrl)
                    .forResource("uploads")
                    .forResource("resource")
                    .withUserToken(token)
                    .withJsonBodyFromBundle(parameters)
                    .verb("POST")
                    .execute()

            // On success, two events are posted: a status event carrying the resourceId, then an
            // update event for the same id.
            eventBus.post(UploadStatusReceivedEvent(request, requestId, SocialBaseEvent.STATUS_LOADED, uploadData.resourceId))
            eventBus.post(UploadUpdateEvent(request, uploadData.resourceId))
        } catch (e: Exception) {
            HLog.w(TAG, "Error in addUpload: ${e.message}")

            eventBus.post(UploadStatusReceivedEvent(request, requestId, SocialBaseEvent.STATUS_FAILED, null))
        }
    }

    private fun updateUpload(request: UploadRequestEvent) {
        val uploadData = request.data
        val requestId = request.requestIdentity

        HLog.d(TAG, "updateUpload")

        try {
            // Only non-null fields go into the PUT body. An empty tag list is not sent at all, the
            // same as a null one.
            val parameters = Bundle()

            if (uploadData.title != null) {
                parameters.putString("title", uploadData.title)
            }

            if (uploadData.icon != null) {
                parameters.putString("icon", uploadData.icon)
            }

            if (uploadData.metaTags != null && uploadData.metaTags.isNotEmpty()) {
                parameters.putStringArray("metaTags", uploadData.metaTags.toTypedArray())
            }

            if (uploadData.scope != null) {
                // The scope is sent under the key facebookScope, which is the same key parseUpload
                // reads back.
                parameters.putString("facebookScope", uploadData.scope)
            }

            // The resourceId is the last path segment, so the request goes to
            // uploads/resource/<resourceId>.
            val result = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .forResource("uploads")
                    .forResource("resource")
                    .forResource(request.data.resourceId)
                    .withUserToken(token)
                    .withJsonBodyFromBundle(parameters)
                    .verb("PUT")
                    .execute()

            // 200 or 201 posts success; any other status posts failure (2), as an exception does.
            if (result.responseStatus == HttpURLConnection.HTTP_OK ||
                    result.responseStatus == HttpURLConnection.HTTP_CREATED) {
                eventBus.post(UploadStatusReceivedEvent(request, requestId, SocialBaseEvent.STATUS_LOADED, uploadData.resourceId))
            } else {
                eventBus.post(UploadStatusReceivedEvent(request, requestId, SocialBaseEvent.STATUS_FAILED, null))
            }
        } catch (e: Exception) {
            HLog.w(TAG, "Error in updateUpload: ${e.message}")

            eventBus.post(UploadStatusReceivedEvent(request, requestId, SocialBaseEvent.STATUS_FAILED, null))
        }
    }

    /**
     * A LOADING event is posted before the request. Every event echoes pageParameters so listeners
     * can match results to the page they asked for.
     */
    private fun getUploads(requestId: Int, pageParameters: ApiCollectionParameters, item: ProfileItem, filter: String) {
        HLog.d(TAG, "getUploads")

        try {
            // The token may be null here because onEvent lets listing through without one; orEmpty
            // turns it into an empty string.
            val userToken = token.orEmpty()
            eventBus.post(UploadsReceivedEvent(requestId, SocialBaseEvent.STATUS_LOADING, null, pageParameters))

            // skipcache is sent as the text "true" only when the profile is the user's own.
            val result = ApiRequestBuilder.createJson(Constants.rootUrl)
                    .forResource("resources")
                    .withUserToken(userToken)
                    .withParameter("filter", filter)
                    .withParameter("skipcache", item.isOwnProfile.toString())
                    .withParameter("sort", "-created")
                    .withCollectionParameters(pageParameters)
                    .verb("GET")
                    .execute()

            // A missing header gives a total of 0, and "12" gives 12. A non-numeric value makes
            // toInt throw, so a failure is posted.
            val countHeader = result.getHeaderValue("X-Total-Count")
            val totalCount = countHeader?.toInt() ?: 0

            // Parsing runs inside the try, so a malformed body also ends in a FAILED event rather
            // than a crash.
            eventBus.post(UploadsReceivedEvent(requestId, SocialBaseEvent.STATUS_LOADED, parseUploads(result.responseText), pageParameters, totalCount))

        } catch (e: Exception) {
            HLog.w(TAG, "Error in getUploads: ${e.message}")

            eventBus.post(UploadsReceivedEvent(requestId, SocialBaseEvent.STATUS_FAILED, null, pageParameters))
        }
    }

    companion object {
        private val TAG = FacebookUploadHandler::class.java.simpleName

        /**
         * The body must be a top-level JSON array; anything else makes the JSONArray constructor
         * throw.
         */
        private fun parseUploads(json: String): ArrayList<UploadData> {
            val result = ArrayList<UploadData>()
            val uploads = JSONArray(json)
            for (i in 0 until uploads.length()) {
                result.add(parseUpload(uploads.getJSONObject(i)))
            }
            return result
        }

        private fun parseUpload(uploadJson: JSONObject): UploadData {
            val metaTags = ArrayList<String>()

            // Tags are optional, and empty strings are dropped, so ["a","","b"] becomes [a, b].
            val tags = uploadJson.optJSONArray("metaTags")
            if (tags != null) {
                (0 until tags.length()).map { tags.optString(it) }.forEach {
                    if (!TextUtils.isEmpty(it)) {
                        metaTags.add(it)
                    }
                }
            }

            // _id, title and icon are required: if one is missing, getString throws and the whole
            // list fails. The owner id and scope default to null, and the duration defaults to 0.
            return UploadData(uploadJson.getString("_id"),
                    uploadJson.getString("title"),
                    uploadJson.getString("icon"),
                    uploadJson.optString("ownerFacebookId", null),
                    uploadJson.optString("facebookScope", null),
                    uploadJson.optInt("duration", 0),
                    metaTags)
        }
    }

}
