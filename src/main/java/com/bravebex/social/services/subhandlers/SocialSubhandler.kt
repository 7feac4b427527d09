/*
 * Base class for the social request handlers. It exposes the current token and profile, which it
 * reads from IAuthDataProvider on every access. Subclasses declare the requestMean values they
 * claim in identitiesCanHandle and process them in handle. The class also supplies JSON parsers
 * for server replies. Most of these parsers catch JSONException, log it and return a neutral value
 * (false, an empty or partial list, or null), so callers can choose a FAILED status without a try
 * block of their own. parseSuccessfulResponse instead lets the exception reach its caller.
 */
package com.bravebex.social.services.subhandlers

import com.bravebex.common.utils.HLog

import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.model.ResourceItem
import `in`.bravebex.social.services.network.Tools

import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal abstract class SocialSubhandler(private val profileProvider: IAuthDataProvider) {
    /**
     * A getter rather than a stored value, so each read asks the provider again and sees a token
     * that changed between requests.
     */
    protected val token: String? get() = profileProvider.getToken()

    protected val profile : ProfileItem? get() = profileProvider.getProfile()

    /**
     * Subclasses match these same values in their handle implementation.
     */
    abstract val identitiesCanHandle : List<Int>

    abstract fun handle(event: SocialRequestEvent)

    /**
     * Returns true when "result" equals "success" ignoring case, or when the boolean "success" is
     * true. For example, {"result":"SUCCESS"} gives true, {"success":false,"result":"ok"} gives
     * false, and text that is not JSON gives false.
     */
    protected fun parseActionResult(json: String): Boolean {
        try {
            val jsonObject = JSONObject(json)
            val result = jsonObject.optString("result", "")
            if ("success".equals(result, ignoreCase = true) || jsonObject.optBoolean(
                    "success",
                    false
                )
            ) {
                return true
            }
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }

        return false
    }

    /**
     * Expects a top-level JSON array. Input that is not an array is logged and gives an empty
     * list.
     */
    protected fun parseResources(json: String, delta: Long): ArrayList<ResourceItem> {
        var resources = ArrayList<ResourceItem>()
        try {
            val resourcesArray = JSONArray(json)
            resources = parseResources(resourcesArray, delta)
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }

        return resources
    }

    /**
     * A null array gives an empty list. If element i is not an object, getJSONObject throws, the
     * catch ends the loop, and the items parsed before i are still returned.
     */
    protected fun parseResources(jsonArray: JSONArray?, delta: Long): ArrayList<ResourceItem> {
        val resources = ArrayList<ResourceItem>()
        if (jsonArray != null) {
            try {
                val length = jsonArray.length()
                for (i in 0 until length) {
                    val jsonObject = jsonArray.getJSONObject(i)
                    val resource = ResourceItem()
                    resource.id = jsonObject.optString("_id", null)
                    // created_ts is multiplied by 1000 and then reduced by delta. For example,
                    // created_ts 1700 with delta 500 gives 1,700,000 - 500 = 1,699,500. A missing
                    // or zero created_ts falls back to the current time, and delta is not applied
                    // in that case.
                    var createdTimestamp = jsonObject.optLong("created_ts") * 1000
                    if (createdTimestamp == 0L) {
                        createdTimestamp = System.currentTimeMillis()
                    } else {
                        createdTimestamp -= delta
                    }
                    resource.created = createdTimestamp
                    val payload = Tools.fromJson(jsonObject, "_id", "created_ts")
                    // optLong gives 0 when "duration" or "pubDate" is missing, so both keys are
                    // always present in the payload.
                    payload.putLong("duration", jsonObject.optLong("duration"))
                    payload.putLong("pubDate", jsonObject.optLong("pubDate"))
                    resource.payload = payload
                    val user = jsonObject.optJSONObject("user")
                    if (user != null) {
                        resource.creator = user.optString("username", null)
                        resource.creatorUid = user.optString("_id", null)
                        // optString turns non-string badge entries into their text form, so every
                        // entry in the array is added.
                        val badgesJson = user.optJSONArray("badges")
                        val reviewBadges = ArrayList<String>()
                        if (badgesJson != null) {
                            for (j in 0 until badgesJson.length()) {
                                val badge = badgesJson.optString(j)
                                if (badge != null) {
                                    reviewBadges.add(badge)
                                }
                            }
                        }
                        // creator, creatorUid and badges are set only when a "user" object exists,
                        // and otherwise keep the defaults of ResourceItem.
                        resource.badges = reviewBadges
                    }
                    resources.add(resource)
                }
            } catch (e: JSONException) {
                HLog.e(TAG, e)
            }

        }
        return resources
    }

    /**
     * Returns null only when the text is not a JSON object. Missing fields give null strings, zero
     * counts and an empty description.
     */
    protected fun parseFullProfile(json: String): ProfileItem? {
        var parsedProfile: ProfileItem? = null
        try {
            val profileItem = ProfileItem()
            val jsonObject = JSONObject(json)
            profileItem.uid = jsonObject.optString("_id", null)
            profileItem.email = jsonObject.optString("email", null)
            profileItem.username = jsonObject.optString("username", null)
            profileItem.firstName = jsonObject.optString("firstName", null)
            profileItem.lastName = jsonObject.optString("lastName", null)
            profileItem.referralsCount = jsonObject.optInt("referralsCount", 0)

            val achievementsJson = jsonObject.optJSONObject("achievements")

            val achievements = HashMap<String, String>()
            if (achievementsJson != null) {
                // Every achievement value is stored as a string, and nested values are kept in
                // their JSON text form.
                val iterator = achievementsJson.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    if (key != null) {
                        val value = achievementsJson.optString(key) ?: ""
                        achievements[key] = value
                    }
                }
            }
            profileItem.achievements = achievements

            // The description is filled from the server's "title" field.
            profileItem.description = jsonObject.optString("title", "")
            profileItem.connectionCount = jsonObject.optInt("connectionCount", 0)
            parsedProfile = profileItem
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }

        return parsedProfile
    }

    /**
     * Unlike parseActionResult, a malformed body throws here, so the caller must catch it. Only a
     * boolean "success" that is true gives true.
     */
    @Throws(JSONException::class)
    protected fun parseSuccessfulResponse(json: String): Boolean {
        val jsonObject = JSONObject(json)
        return jsonObject.optBoolean("success", false)
    }

    // Turns "seconds.fraction" into milliseconds.
    @Throws(IllegalArgumentException::class)
    private fun parseServerTime(serverTimeStr: String): Long {
        if (!serverTimeStr.contains(".")) {
            throw IllegalArgumentException("String $serverTimeStr does not contain '.'")
        }
        val serverTimeParts = serverTimeStr.split(Pattern.quote(".").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (serverTimeParts.size > 2) {
            throw IllegalArgumentException("String $serverTimeStr must contain only one '.' symbol")
        }
        return (serverTimeParts[0] + (serverTimeParts[1] + "000").substring(0, 3)).toLong()
    }

    companion object {

        /**
         * Used as the log tag by this class and by its subclasses, which refer to TAG by its bare
         * name.
         */
        val TAG = SocialSubhandler::class.java.name
    }
}
