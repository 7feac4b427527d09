/*
 * Serves social-graph requests (friend lists, followers, following, buddies, user search,
 * profiles, follow/unfollow and top-friend marks) that arrive as SocialRequestEvent objects,
 * routed by handle according to requestMean. Each request method reads its parameters from the
 * event's Bundle and reads the token from the superclass. It makes a blocking HTTP call through
 * Tools.fetchData or ApiRequestBuilder, parses the JSON reply into ProfileItem objects or a
 * status, and posts a result event on the EventBus. That event carries the original
 * requestIdentity and bundle so subscribers can match it to their request. Profile, friends,
 * follow and top-friend requests post a LOADING event before the call; the list methods post only
 * the final result. Followers and following lists for another user are rewritten into a filtered
 * requestAvailableUsers call, which writes the new filter back into the caller's bundle.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.events.NotificationEvent
import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.getHeaderValue
import com.bravebex.infrastructure.network.successWithContent

import de.greenrobot.event.EventBus

import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialFollowResultEvent
import `in`.bravebex.social.events.SocialFriendsEvent
import `in`.bravebex.social.events.SocialMarkTopFriendResultEvent
import `in`.bravebex.social.events.SocialProfileEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.services.network.ApiCollectionParameters
import `in`.bravebex.social.services.network.ApiRequestBuilder
import `in`.bravebex.social.services.network.Tools

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The eventBus receives every loading and result event this class produces; tokenProvider goes to
 * the superclass, which supplies the token property read at the start of each request method.
 */
internal class FriendsSubhandler(val eventBus: EventBus, tokenProvider: IAuthDataProvider) : SocialSubhandler(tokenProvider) {
    /**
     * Each of these ten request kinds has a branch in handle; the when there has no else, so a
     * kind listed here without a branch would be accepted and then silently ignored.
     */
    override val identitiesCanHandle: List<Int>
        get() = listOf(SocialRequestEvent.REQUEST_FRIENDS, SocialRequestEvent.REQUEST_AVAILABLE_USERS, SocialRequestEvent.REQUEST_FOLLOWING_USERS, SocialRequestEvent.REQUEST_FOLLOWERS,
            SocialRequestEvent.REQUEST_BUDDIES, SocialRequestEvent.REQUEST_FOLLOW, SocialRequestEvent.REQUEST_UNFOLLOW, SocialRequestEvent.REQUEST_ADD_TOP_FRIEND,
            SocialRequestEvent.REQUEST_REMOVE_TOP_FRIEND, SocialRequestEvent.REQUEST_PROFILE)

    override fun handle(event: SocialRequestEvent) {
        // requestIdentity is passed through as requestId and returned in every event these methods
        // post. FOLLOW/UNFOLLOW and ADD/REMOVE_TOP_FRIEND share one method each, which receives
        // requestMean so it can choose between POST and DELETE.
        when (event.requestMean) {
            SocialRequestEvent.REQUEST_FRIENDS -> requestFriends(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_PROFILE -> requestProfile(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_AVAILABLE_USERS -> requestAvailableUsers(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_FOLLOWING_USERS -> requestFollowingUsers(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_FOLLOWERS -> requestFollowers(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_BUDDIES -> requestBuddies(event.bundle, event.requestIdentity)
            SocialRequestEvent.REQUEST_FOLLOW, SocialRequestEvent.REQUEST_UNFOLLOW -> requestFollow(event.bundle, event.requestMean, event.requestIdentity)
            SocialRequestEvent.REQUEST_ADD_TOP_FRIEND, SocialRequestEvent.REQUEST_REMOVE_TOP_FRIEND -> requestMarkTopFriend(event.bundle, event.requestMean,
                event.requestIdentity)
        }
    }

    /**
     * userId defaults to "me", and only that case needs a token. Another user's profile is fetched
     * even when no token is present, using an anonymous request. The LOADING event is posted
     * before the token check, so a FAILED event always follows it.
     */
    fun requestProfile(bundle: Bundle, requestId: Int) {
        val profileToken = token
        val userId = bundle.getString("userId", "me")
        val myProfile = "me" == userId
        val fields = bundle.getString("fields",
            "email,username,firstName,lastName,accessToken,facebookToken,connectionCount,title,referralsCount,achievements")
        var profile: ProfileItem? = null
        eventBus.post(SocialProfileEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))
        // The request goes ahead unless it is for the own profile with no token. Example: userId
        // "me" with a null token goes to the else branch, which posts FAILED plus a sticky
        // AuthenticatedEvent.
        if (!myProfile || profileToken != null) {
            try {
                // The Authorization header is added only when a token exists, so anonymous lookups
                // of other users send just the content type.
                val headers = Bundle(2).apply {
                    putString("Content-type", "application/json")
                    profileToken?.let {
                        putString("Authorization", "Bearer $profileToken")
                    }
                }

                var url = SocialConstants.getUserProfileUrl(userId, fields)
                var result = Tools.fetchData(url, null, headers)
                if (HLog.isAvailable()) {
                    HLog.d(SocialSubhandler.TAG, String.format("profile, url: %s, result: %s", url, result))
                }
                // A null result or an empty body leaves profile null, and the final event then
                // reports FAILED.
                if (result != null && !TextUtils.isEmpty(result.data)) {
                    profile = parseFullProfile(result.data)
                }
                // relationship info is only fetched for other users' profiles
                if (!myProfile && profile != null) {
                    // The relationship call reuses the same headers. Its outcome never clears
                    // profile: a parse error is logged by the string overload, and an exception
                    // here is caught below after profile was set. In both cases the event is
                    // LOADED without relationship flags applied.
                    url = SocialConstants.getUserRelationshipUrl(userId)
                    result = Tools.fetchData(url, null, headers)
                    if (HLog.isAvailable()) {
                        HLog.d(SocialSubhandler.TAG, String.format("relationship with %s, url: %s, result: %s", userId, url, result))
                    }
                    if (result != null && !TextUtils.isEmpty(result.data)) {
                        parseRelationshipToProfile(profile, result.data)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.e(SocialSubhandler.TAG, e.toString())
            }
            // The status depends only on whether a profile was parsed, not on how either HTTP call
            // ended.
            eventBus.post(SocialProfileEvent(requestId, if (profile != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle, profile))
        } else {
            eventBus.post(SocialProfileEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
            // It is posted sticky so subscribers that register later still receive the
            // authentication failure.
            eventBus.postSticky(AuthenticatedEvent(SocialBaseEvent.STATUS_FAILED, bundle))
            HLog.d(SocialSubhandler.TAG, "hasn't token")
        }
    }

    /**
     * status starts as LOADED and is only ever lowered to FAILED. ADD maps to POST and REMOVE maps
     * to DELETE on the same URL built from userId.
     */
    fun requestMarkTopFriend(bundle: Bundle, requestType: Int, requestId: Int) {
        var status = SocialBaseEvent.STATUS_LOADED
        var url: String
        val userID = bundle.getString("userId", "me")
        val profileToken = token
        val addTopFriend = requestType == SocialRequestEvent.REQUEST_ADD_TOP_FRIEND
        // A missing or empty token yields NOT_AUTHORIZED without a preceding LOADING event and
        // without any network call.
        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(SocialMarkTopFriendResultEvent(SocialBaseEvent.STATUS_NOT_AUTHORIZED, requestId, bundle, requestType))
        } else {
            eventBus.post(SocialMarkTopFriendResultEvent(SocialBaseEvent.STATUS_LOADING, requestId, bundle, requestType))
            try {
                url = SocialConstants.getMarkTopFirendUrl(userID)
                val result = ApiRequestBuilder.create(url).withUserToken(profileToken).verb(if (addTopFriend) "POST" else "DELETE").execute()
                if (HLog.isAvailable()) {
                    HLog.d(TAG, ((if (addTopFriend) "add" else "remove") + " top friend; url: " + url + ", result: " + result))
                }
                // Outcome rules: a null result is FAILED; a 204 is LOADED without reading the
                // body; any other status with an empty body is FAILED; otherwise parseActionResult
                // decides. Example: a 200 whose body parseActionResult rejects ends FAILED.
                if (result == null) {
                    status = SocialBaseEvent.STATUS_FAILED
                } else if (result.responseStatus != 204) {
                    if (result.responseText.length == 0) {
                        status = SocialBaseEvent.STATUS_FAILED
                    } else {
                        if (!parseActionResult(result.responseText)) {
                            status = SocialBaseEvent.STATUS_FAILED
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception, including one thrown while reading responseText, turns the result
                // into FAILED; the final event is still posted.
                HLog.e(TAG, e)
                status = SocialBaseEvent.STATUS_FAILED
            }
            eventBus.post(SocialMarkTopFriendResultEvent(status, requestId, bundle, requestType))
        }
    }

    /**
     * Missing page and per_page default to -1, and missing sort and filter to null. All of them
     * are handed to getFriendsUrl, which builds the query.
     */
    fun requestFriends(bundle: Bundle, requestId: Int) {
        val userId = bundle.getString("userId", "me")
        val sort = bundle.getString("sort", null)
        val fields = bundle.getString("fields",
            "email,username,firstName,lastName,accessToken,connectionCount")
        val filter = bundle.getString("filter", null)
        val page = bundle.getInt("page", -1)
        val perPage = bundle.getInt("per_page", -1)
        val profileToken = token
        var profiles: ArrayList<ProfileItem>? = null
        var totalCount = 0
        if (TextUtils.isEmpty(profileToken)) {
            // Without a token, FAILED is posted and no LOADING event comes first.
            eventBus.post(SocialFriendsEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
        } else {
            eventBus.post(SocialFriendsEvent(requestId, SocialBaseEvent.STATUS_LOADING, bundle))
            try {
                val headers = Bundle(2).apply {
                    putString("Content-type", "application/json")
                    putString("Authorization", "Bearer $profileToken")
                }
                val url = SocialConstants.getFriendsUrl(userId, sort, fields, filter, page, perPage)

                val result = Tools.fetchData(url, null, headers)
                HLog.d(TAG, "requestFriends, url: $url, result: $result")
                if (result != null && !TextUtils.isEmpty(result.data)) {
                    profiles = parseFriends(result.data)
                    // If X-Total-Count is missing or not numeric, parseInt throws and the catch
                    // logs it. Because profiles was already assigned, the event is still LOADED,
                    // with totalCount 0.
                    totalCount = Integer.parseInt(result.getHeaderValue("X-Total-Count"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                HLog.e(TAG, e.toString())
            }

            eventBus.post(SocialFriendsEvent(requestId, if (profiles != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle, profiles, totalCount))
        }
    }

    /**
     * Also serves as the target for other users' followers and following lists, which arrive here
     * with a filter already added. Unlike requestFriends, it posts no LOADING event.
     */
    fun requestAvailableUsers(bundle: Bundle, requestId: Int) {
        var profiles: ArrayList<ProfileItem>? = null
        var totalCount = 0
        try {
            val profileToken = token
            // The return skips the final post at the end, so this FAILED event is the only one
            // sent for the request.
            if (TextUtils.isEmpty(profileToken)) {
                eventBus.post(SocialFriendsEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
                return
            }
            // getInt without a default yields 0 for an absent key, so page and per_page reach
            // withOptionalParameter as the string "0" rather than null.
            val page = bundle.getInt("page")
            val per_page = bundle.getInt("per_page")

            HLog.d(TAG, "requestAvailableUsers")
            val r = ApiRequestBuilder
                    .create(Constants.rootUrl)
                    .forResource("users")
                    .withUserToken(profileToken!!)
                    .withOptionalParameter("filter", bundle.getString("filter", null))
                    .withParameter("fields", bundle.getString("fields",
                            "email,username,firstName,lastName,accessToken,connectionCount"))
                    .withOptionalParameter("sort", bundle.getString("sort", null))
                    .withOptionalParameter("page", Integer.toString(page))
                    .withOptionalParameter("per_page", Integer.toString(per_page))
                    .verb("GET")
                    .contentJson()
                    .execute()

            // Here the total-count header is optional: when it is absent, totalCount stays 0 and
            // the list still counts as loaded.
            if (r.successWithContent()) {
                val text = r.responseText
                profiles = parseFriends(text)
                var total: String? = r.getHeaderValue("X-Total-Count")
                if (total != null) totalCount = Integer.parseInt(total)
            } else {
                HLog.e(TAG, "requested user list is empty")
            }
        } catch (e: Exception) {
            // If parsing the total fails after profiles was set, the event below is still LOADED,
            // with totalCount 0.
            HLog.e(TAG, "Error in requestAvailableUsers: " + e.message)
        }

        eventBus.post(SocialFriendsEvent(requestId, if (profiles != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle, profiles, totalCount))
    }

    /**
     * "me" and "$me" both select the dedicated users/me/followers endpoint, with paging and
     * sorting taken from the bundle. Any other id goes through the general users search.
     */
    private fun requestFollowers(bundle: Bundle, requestId: Int) {
        val profileToken = token
        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(SocialFriendsEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
            return
        }
        val userId = bundle.getString("userId", "me")
        val myProfile = "me" == userId || "\$me" == userId

        if (myProfile) {
            var profiles: ArrayList<ProfileItem>? = null
            var totalCount = 0
            try {
                val r = ApiRequestBuilder
                        .create(Constants.rootUrl)
                        .forResource("users")
                        .forResource("me")
                        .forResource("followers")
                        .withUserToken(profileToken!!)
                        .withCollectionParameters(ApiCollectionParameters.fromBundle(bundle))
                        .contentJson()
                        .execute()
                if (r.successWithContent()) {
                    val text = r.responseText
                    profiles = parseFriends(text)
                    val total = r.getHeaderValue("X-Total-Count")
                    if (total != null) {
                        totalCount = Integer.parseInt(total)
                    }
                } else {
                    HLog.e(TAG, "requested user list is empty")
                }
            } catch (e: Exception) {
                HLog.d(TAG, "followers request", e)
            }
            eventBus.post(SocialFriendsEvent(requestId, if (profiles != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle, profiles, totalCount))
        } else {
            // Adds a clause to any filter the caller supplied. Example: filter "x" and userId "42"
            // give "x,following:$in:42", while no filter gives "following:$in:42".
            var filter = bundle.getString("filter", "")
            if (!TextUtils.isEmpty(filter)) {
                filter += ","
            }
            filter += "following:\$in:" + userId

            // This writes into the event's own bundle, which is then attached to the result event.
            // Reusing that bundle for another request appends the clause again.
            bundle.putString("filter", filter)
            requestAvailableUsers(bundle, requestId)
        }
    }

    /**
     * Same structure as requestFollowers, using the users/me/following endpoint for the own
     * profile and a "followers:$in:" filter clause for anyone else.
     */
    private fun requestFollowingUsers(bundle: Bundle, requestId: Int) {
        val profileToken = token
        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(SocialFriendsEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
            return
        }
        val userId = bundle.getString("userId", "me")
        val isMyProfile = "me" == userId || "\$me" == userId

        if (isMyProfile) {
            var profiles: ArrayList<ProfileItem>? = null
            var totalCount = 0
            try {
                val response = ApiRequestBuilder
                        .create(Constants.rootUrl)
                        .forResource("users")
                        .forResource("me")
                        .forResource("following")
                        .withUserToken(profileToken!!)
                        .withCollectionParameters(ApiCollectionParameters.fromBundle(bundle))
                        .contentJson()
                        .execute()

                if (response.successWithContent()) {
                    val text = response.responseText
                    profiles = parseFriends(text)
                    val totalCountValue = response.getHeaderValue("X-Total-Count")
                    if (totalCountValue != null) {
                        totalCount = Integer.parseInt(totalCountValue)
                    }
                } else {
                    HLog.e(TAG, "requested user list is empty")
                }
            } catch (e: Exception) {
                HLog.d(TAG, "following users request", e)
            }

            eventBus.post(SocialFriendsEvent(requestId, if (profiles != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle, profiles, totalCount))
        } else {
            var filter = bundle.getString("filter", "")
            if (!TextUtils.isEmpty(filter)) {
                filter += ","
            }
            // Example: userId "42" with no filter produces "followers:$in:42", which is written
            // back into the bundle before the search runs.
            filter += "followers:\$in:" + userId

            bundle.putString("filter", filter)
            requestAvailableUsers(bundle, requestId)
        }
    }

    /**
     * Buddies are supported only for the own profile ("me" or "$me"). Any other userId gets FAILED
     * at once, with no request made.
     */
    private fun requestBuddies(bundle: Bundle, requestId: Int) {
        val profileToken = token
        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(SocialFriendsEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
            return
        }
        val userId = bundle.getString("userId", "me")
        val myProfile = "me" == userId || "\$me" == userId

        if (myProfile) {
            var profiles: ArrayList<ProfileItem>? = null
            var totalCount = 0
            try {
                val response = ApiRequestBuilder
                        .create(Constants.rootUrl)
                        .forResource("users")
                        .forResource("me")
                        .forResource("buddies")
                        .withUserToken(profileToken!!)
                        .withCollectionParameters(ApiCollectionParameters.fromBundle(bundle))
                        .contentJson()
                        .execute()
                if (!response.successWithContent()) {
                    HLog.e(TAG, "requested user list is empty")
                } else {
                    val text = response.responseText
                    profiles = parseFriends(text)
                    val totalCountValue = response.getHeaderValue("X-Total-Count")
                    if (totalCountValue != null) {
                        totalCount = Integer.parseInt(totalCountValue)
                    }
                }
            } catch (e: Exception) {
                HLog.d(TAG, "following users request", e)
            }
            eventBus.post(SocialFriendsEvent(requestId, if (profiles != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle, profiles, totalCount))
        } else {
            eventBus.post(SocialFriendsEvent(requestId, SocialBaseEvent.STATUS_FAILED, bundle))
        }
    }

    /**
     * followResponse is optional text. A NotificationEvent is posted with it only after a
     * successful follow, never after an unfollow, and it is posted before the result event.
     */
    fun requestFollow(bundle: Bundle, requestType: Int, requestId: Int) {
        var status = SocialBaseEvent.STATUS_LOADED
        var url: String
        val userID = bundle.getString("userId", "me")
        val followResponse = bundle.getString("followResponse", null)

        val follow = requestType == SocialRequestEvent.REQUEST_FOLLOW
        val profileToken = token
        if (TextUtils.isEmpty(profileToken)) {
            eventBus.post(SocialFollowResultEvent(SocialBaseEvent.STATUS_NOT_AUTHORIZED, requestId, bundle, requestType))
        } else {
            eventBus.post(SocialFollowResultEvent(SocialBaseEvent.STATUS_LOADING, requestId, bundle, requestType))

            try {
                url = SocialConstants.getFollowUrl(userID)
                // A 204 counts as success with no body; other statuses are judged as in
                // requestMarkTopFriend.
                val result = ApiRequestBuilder.create(url).withUserToken(profileToken).verb(if (follow) "POST" else "DELETE").execute()
                if (HLog.isAvailable()) {
                    HLog.d(TAG, (if (follow) "follow" else "unfollow") + " url: " + url + ", result: " + result)
                }
                if (result == null) {
                    status = SocialBaseEvent.STATUS_FAILED
                } else if (result.responseStatus != 204) {
                    // TextUtils.isEmpty treats a null responseText as empty, so that case is
                    // FAILED here rather than reaching the parser.
                    if (TextUtils.isEmpty(result.responseText)) {
                        status = SocialBaseEvent.STATUS_FAILED
                    } else {
                        if (!parseActionResult(result.responseText)) {
                            status = SocialBaseEvent.STATUS_FAILED
                        }
                    }
                }
            } catch (e: Exception) {
                status = SocialBaseEvent.STATUS_FAILED
                e.printStackTrace()
                HLog.e(TAG, e.toString())
            }

            // The notification is skipped when the follow failed, when the request was an
            // unfollow, or when followResponse is null or empty.
            if (follow && status == SocialBaseEvent.STATUS_LOADED && followResponse != null && !TextUtils.isEmpty(followResponse)) {
                eventBus.post(NotificationEvent(followResponse))
            }
            eventBus.post(SocialFollowResultEvent(status, requestId, bundle, requestType))
        }
    }

    /**
     * Expects a JSON array of user objects. Missing string fields become null, a missing title
     * becomes an empty description, and connectionCount defaults to 0. On a JSONException it
     * returns the profiles parsed so far instead of null. Example: a body of "{}" yields an empty
     * list, which callers report as LOADED.
     */
    private fun parseFriends(json: String): ArrayList<ProfileItem> {
        val profiles = ArrayList<ProfileItem>()
        try {
            val array = JSONArray(json)
            var profile: ProfileItem
            var item: JSONObject
            for (i in 0..array.length() - 1) {
                item = array.getJSONObject(i)
                profile = ProfileItem()
                profile.setUid(item.optString("_id", null))
                profile.setUsername(item.optString("username", null))
                profile.setEmail(item.optString("email", null))
                profile.setFirstName(item.optString("firstName", null))
                profile.setLastName(item.optString("lastName", null))
                profile.setDescription(item.optString("title", ""))
                profile.setConnectionCount(item.optInt("connectionCount", 0))

                // Indexes line up with SocialConstants.EMOTIONS_TAGS. A tag missing from
                // "reactions" counts 0, and an absent reactions object leaves every entry 0.
                val reactionAmounts = IntArray(SocialConstants.EMOTIONS_TAGS.size)
                val reactions = item.optJSONObject("reactions")
                if (reactions != null) {
                    for (j in reactionAmounts.indices) {
                        reactionAmounts[j] = reactions.optInt(SocialConstants.EMOTIONS_TAGS[j], 0)
                    }
                }
                profile.setReactionsAmounts(reactionAmounts)
                // Every key under "achievements" is copied with its value converted by optString,
                // so nested numbers or objects are kept in string form. An absent object gives an
                // empty map, never null.
                val achievementsJson = item.optJSONObject("achievements")
                val achievements = HashMap<String, String>()
                if (achievementsJson != null) {

                    val iter = achievementsJson.keys()
                    while (iter.hasNext()) {
                        var key = iter.next()
                        if (key != null) {
                            var value = achievementsJson.optString(key)
                            if (value == null) {
                                value = ""
                            }
                            achievements[key] = value
                        }
                    }
                }

                profile.setAchievements(achievements)

                // List items carry isFollower, isFollowed and isTopFriend inline, so the
                // relationship flags are read from the same object without a separate call.
                parseRelationshipToProfile(profile, item)
                profiles.add(profile)
            }
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }

        return profiles
    }

    /**
     * Used for the separate relationship reply in requestProfile. A malformed body is logged and
     * the profile keeps whatever flags it already had.
     */
    private fun parseRelationshipToProfile(profile: ProfileItem, json: String) {
        try {
            parseRelationshipToProfile(profile, JSONObject(json))
        } catch (e: JSONException) {
            HLog.e(TAG, e)
        }
    }

    /**
     * isFollowed maps to setFollowing. Each flag defaults to false when its key is absent or not a
     * boolean.
     */
    private fun parseRelationshipToProfile(profile: ProfileItem, json: JSONObject) {
        profile.setFollower(json.optBoolean("isFollower", false))
        profile.setFollowing(json.optBoolean("isFollowed", false))
        profile.setTopFriend(json.optBoolean("isTopFriend", false))
    }

    companion object {

        /**
         * The tag for this class's log lines; requestProfile logs under SocialSubhandler.TAG
         * instead.
         */
        val TAG = FriendsSubhandler::class.java.name
    }
}
