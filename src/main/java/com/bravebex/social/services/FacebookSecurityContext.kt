/*
 * Facebook-backed security context holding an optional token and a profile id. hasCredential
 * widens the inherited check to also accept any scope granted to the token. The companion builds
 * FacebookFields from a provider JSON object. Whenever the token value is non-empty, it
 * synchronously queries the Graph API permissions endpoint during parsing, so
 * parseFacebookProvider performs network I/O.
 */
package com.bravebex.social.services

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog

import `in`.bravebex.social.model.FacebookToken
import `in`.bravebex.social.services.network.Tools

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FacebookSecurityContext(
        val fields: FacebookFields) : FullFeaturedUserSecurityContext() {

    data class FacebookFields(
            val token: FacebookToken?,
            val profileId: String)

    /**
     * Tries the base check first. Only if that fails is the id looked up in the token scopes. For
     * example, a base result of false, scopes ["email"] and id "email" return true, while a null
     * id returns false.
     */
    override fun hasCredential(id: String?): Boolean {
        return if (!super.hasCredential(id)) {
            id != null && getFacebookScopes().contains(id)
        } else {
            true
        }
    }

    fun getFacebookToken(): FacebookToken? = fields.token

    fun getFacebookProfileId(): String = fields.profileId

    fun getFacebookScopes(): Array<String> {
        // A null token yields an empty array, so no scope matches.
        return getFacebookToken()?.scopes ?: arrayOf()
    }

    companion object {

        var PUBLISH_PERMISSION = "publish_actions"
            private set
        /** System property that points the Graph API host elsewhere, for instance at a local server. */
        const val GRAPH_URL_PROPERTY = "bravebex.facebookGraphUrl"
        /**
         * This is a getter, so the system property is re-read on each use. The %s is filled with
         * the token by String.format.
         */
        private val REQUEST_URL: String
            get() = Constants.urlSetting(GRAPH_URL_PROPERTY, "https://graph.facebook.com") + "/me/permissions?access_token=%s"

        /**
         * Both facebookToken and id are required, and a missing one throws JSONException.
         */
        @Throws(JSONException::class)
        fun parseFacebookProvider(json: JSONObject): FacebookFields {
            val facebookTokenResponse = json.getJSONObject("facebookToken")
            val token = parseFacebookToken(facebookTokenResponse)
            val profileId = json.getString("id")
            return FacebookFields(token, profileId)
        }

        @Throws(JSONException::class)
        private fun parseFacebookToken(jsonObject: JSONObject): FacebookToken? {
            var token: FacebookToken? = null
            // A missing or empty value gives a null token and skips the permissions request.
            if (jsonObject.has("value")) {
                val value = jsonObject.optString("value")
                if (value.isNotEmpty()) {
                    token = FacebookToken(value, getFacebookPermissions(value))
                }
            }
            return token
        }

        /**
         * A non-200 response returns an empty array without throwing. Only entries whose status is
         * "granted" are kept, so an entry for "email" marked granted and one for "publish_actions"
         * marked declined yield ["email"].
         */
        @Throws(JSONException::class)
        private fun getFacebookPermissions(facebookToken: String?): Array<String> {
            val permissionResult = ArrayList<String>()
            var permissions: JSONArray
            if (facebookToken != null) {
                val permissionsUrl = String.format(REQUEST_URL, facebookToken)
                val result = Tools.fetchData(permissionsUrl, null, null)
                if (result.code == 200) {
                    val jsonObject = JSONObject(result.data)
                    permissions = jsonObject.getJSONArray("data")
                    val len = permissions.length()
                    for (i in 0..len - 1) {
                        // Each element is converted to text and parsed again as a JSONObject.
                        val permission = JSONObject(permissions.get(i).toString())
                        val status = permission.optString("status", null)
                        if (status != null) {
                            if (status == "granted") {
                                val name = permission.getString("permission")
                                permissionResult.add(name)
                            }
                        }
                    }
                }
            }
            HLog.d("facebook permissions", permissionResult.joinToString())
            return permissionResult.toTypedArray<String>()
        }
    }
}
