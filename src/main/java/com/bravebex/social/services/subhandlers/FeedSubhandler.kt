/*
 * Serves feed requests that arrive as SocialRequestEvent and reports progress and results as
 * SocialFeedEvent posts on eventBus. handle passes REQUEST_FEED to requestFeed, which checks the
 * token, posts LOADING, builds a GET "feed" request from Bundle options, runs it and posts one
 * final LOADED or FAILED event carrying the items and total count. parseFeed turns the response
 * body, a JSON array, into FeedItems through parseFeedItem. parseFeedItem moves item timestamps
 * onto the device clock using the server-minus-device offset that requestFeed measured.
 */
package com.bravebex.social.services.subhandlers

import android.os.Bundle
import android.text.TextUtils

import com.bravebex.common.utils.Constants
import com.bravebex.common.utils.HLog
import com.bravebex.infrastructure.network.FetchResponse
import com.bravebex.infrastructure.network.getHeaderValue
import com.bravebex.infrastructure.network.successWithContent
import com.bravebex.social.services.parsers.SourceModelParser
import com.bravebex.social.utils.ServerTimeUtils

import de.greenrobot.event.EventBus

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.events.SocialFeedEvent
import `in`.bravebex.social.events.SocialRequestEvent
import `in`.bravebex.social.model.CommentModel
import `in`.bravebex.social.model.FeedItem
import `in`.bravebex.social.model.ProfileItem
import `in`.bravebex.social.services.network.ApiRequestBuilder

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class FeedSubhandler(
        val eventBus: EventBus,
        tokenProvider: IAuthDataProvider
) : SocialSubhandler(tokenProvider) {

    /**
     * Only REQUEST_FEED is listed, so handle has a single branch and ignores any other
     * requestMean.
     */
    override val identitiesCanHandle: List<Int> get() {
        return listOf(SocialRequestEvent.REQUEST_FEED)
    }

    override fun handle(event: SocialRequestEvent) {
        when(event.requestMean) {
            SocialRequestEvent.REQUEST_FEED -> requestFeed(event.requestIdentity, event.bundle)
        }
    }

    private fun requestFeed(requestIdentity: Int, bundle: Bundle) {
        // items stays null on a non-success response, a failed parse or any exception, and null
        // chooses STATUS_FAILED in the final post.
        var items: ArrayList<FeedItem>? = null
        var totalCount = 0
        try {
            val token = this.token

            // A null or empty token posts NOT_AUTHORIZED and returns, with no LOADING event and no
            // network call.
            if(TextUtils.isEmpty(token)) {
                eventBus.post(SocialFeedEvent(requestIdentity, SocialBaseEvent.STATUS_NOT_AUTHORIZED, bundle))
                return
            }

            eventBus.post(SocialFeedEvent(requestIdentity, SocialBaseEvent.STATUS_LOADING, bundle))
            
            // -1 marks a missing value, and only positive values are sent. For example per_page 20
            // with page 0 sends per_page=20 and no page.
            val perPage = bundle.getInt("per_page", -1)
            val page = bundle.getInt("page", -1)
            val reactions = bundle.getString("reactions")
            // Three states: -1 when the key is absent, so nothing is sent; otherwise 1 or 0, sent
            // as "true" or "false". An explicit false is still sent.
            val onlyTrending = if (bundle.containsKey("trending"))
                if (bundle.getBoolean("trending")) 1 else 0
            else
                -1

            // sort falls back to "-created" when the Bundle has none, while filter and fields come
            // through with a null default.
            val builder: ApiRequestBuilder = ApiRequestBuilder.create(Constants.rootUrl)
                    .forResource("feed")
                    .withUserToken(token!!)
                    .withOptionalParameter("filter", bundle.getString("filter", null))
                    .withOptionalParameter("fields", bundle.getString("fields", null))
                    .withParameter("sort", bundle.getString("sort", "-created"))
                    .verb("GET")

            if (!TextUtils.isEmpty(reactions)) {
                builder.withOptionalParameter("reactions", reactions)
            }

            if (onlyTrending >= 0) {
                builder.withOptionalParameter("trending", (onlyTrending == 1).toString())
            }
            if (perPage > 0) {
                builder.withOptionalParameter("per_page", perPage.toString());
            }
            if (page > 0) {
                builder.withOptionalParameter("page", page.toString());
            }

            // feedV2=true is added to every feed request.
            builder.withOptionalParameter("feedV2", true.toString())

            val result: FetchResponse = builder.contentJson().execute()
            val current: Long = System.currentTimeMillis()
            // The offset is server time minus device time, read just after the response. A server
            // 2000 ms ahead gives 2000, which parseFeedItem subtracts from each item time.
            val differenceTime: Long = ServerTimeUtils.getCurrentServerTime(result) - current

            if (result.successWithContent()) {
                // The format call, which includes the whole response text, runs only when HLog is
                // available.
                if (HLog.isAvailable()) {
                    HLog.d(TAG, java.lang.String.format(Locale.ENGLISH, "requestFeed: %d %s %s", result.responseStatus, builder.getUrl(), result.responseText))
                }
                // A parse failure jumps to the catch with items still null, so the final status
                // is 2.
                items = parseFeed(result.responseText, differenceTime)

                // A missing header leaves totalCount 0. A non-numeric value throws into the catch
                // after items is already set, so the result is still LOADED, with totalCount 0.
                val pageCountString: String? = result.getHeaderValue("X-Total-Count");
                if(pageCountString != null) {
                    totalCount = pageCountString.toInt()
                }
            }
        } catch (e: Exception) {
            HLog.e(TAG, "Error in requestFeed: ", e)
        }
        // Each request that gets past the token check ends with exactly this one LOADED or FAILED
        // post, carrying the original bundle.
        eventBus.post(SocialFeedEvent(requestIdentity, if (items != null) SocialBaseEvent.STATUS_LOADED else SocialBaseEvent.STATUS_FAILED, bundle, items, totalCount))
    }

    @Throws(JSONException::class)
    private fun parseFeed(json: String, differenceTime: Long): ArrayList<FeedItem> {
        // A body that is not a JSON array throws JSONException out to requestFeed, and the feed
        // then fails.
        val itemsJson = JSONArray(json)
        val count: Int = itemsJson.length()
        val result: ArrayList<FeedItem> = ArrayList<FeedItem>(count)
        for (i in 0 until count) {
            // Entries that are not objects are logged and skipped, so the list can be shorter than
            // count.
            val item: JSONObject? = itemsJson.optJSONObject(i)
            if (item != null) {
                result.add(parseFeedItem(item, differenceTime))
            } else {
                HLog.e(TAG, "feed item is NULL!")
            }
        }
        return result
    }

    @Throws(JSONException::class)
    private fun parseFeedItem(jsonObject: JSONObject, differenceTime: Long): FeedItem {
        // _id and title are required: getString throws when either is missing, and that fails the
        // whole feed. The other fields fall back to opt defaults.
        val result: FeedItem = FeedItem(jsonObject.getString("_id"))
        result.setTitle(jsonObject.getString("title"))
        result.setIcon(jsonObject.optString("icon"))
        result.setResourceType(jsonObject.optString("type"))
        result.setOwnerFacebookId(jsonObject.optString("ownerFacebookId", null))
        // created_ts is in seconds. For example 500 becomes 500000 ms, and with a 2000 offset the
        // time is 498000. A missing or zero value uses the current device time unshifted.
        val itemTime: Long = jsonObject.optLong("created_ts") * 1000
        result.setTime(if (itemTime == 0L) System.currentTimeMillis() else itemTime - differenceTime)
        result.setViewCount(jsonObject.optLong("viewCount"))
        result.setCommentsCount(jsonObject.optInt("commentCount"))
        result.setReactionCount(jsonObject.optInt("reactionCount"))
        result.setMyReaction(jsonObject.optString("myReaction"))
        result.setDuration(jsonObject.optLong("duration"))
        result.setPubDate(jsonObject.optLong("pubDate"))
        result.setDescription(jsonObject.optString("description"))
        result.setUrl(jsonObject.optString("url"))
        result.setAuthor(jsonObject.optString("author"))
        result.setBookmarkedByMe(jsonObject.optBoolean("isBookmarkedByMe"))
        result.setTotalConnectionCount(jsonObject.optInt("totalConnectionCount"))

        // A missing or unparsable source leaves result.source unset but keeps the item.
        val sourceJson = jsonObject.optJSONObject("source")
        if (sourceJson != null) {
            try {
                result.source = SourceModelParser.parseSource(sourceJson)
            } catch (e: JSONException) {
                // a malformed source is skipped, the item is still used
            }
        }

        val commentModelList = ArrayList<CommentModel>()
        // lastComment yields at most one CommentModel. It needs a user with a non-empty _id and a
        // non-empty payload message, and emoji defaults to "". setComments always receives a list,
        // which may be empty.
        val jsonLastComment = jsonObject.optJSONObject("lastComment")
        if (jsonLastComment != null) {
            var lastCommentAuthor: ProfileItem? = null
            val author = jsonLastComment.optJSONObject("user")
            if (author != null) {
                lastCommentAuthor = ProfileItem()
                lastCommentAuthor.uid = author.optString("_id")
                lastCommentAuthor.username = author.optString("username")
                lastCommentAuthor.firstName = author.optString("firstName")
                lastCommentAuthor.lastName = author.optString("lastName")
            }
            val isCorrectAuthor = lastCommentAuthor != null && !lastCommentAuthor.uid.isEmpty()

            val payload = jsonLastComment.optJSONObject("payload")
            val message = payload?.optString("message", null)
            val emoji = payload?.optString("emoji") ?: ""
            if (isCorrectAuthor && !message.isNullOrEmpty()) {
                commentModelList.add(CommentModel(lastCommentAuthor, message!!, emoji))
            }
        }
        result.setComments(commentModelList)

        val connectionsResult = ArrayList<ProfileItem>()
        // Non-object entries are dropped. An entry without _id makes getString throw, which fails
        // the whole feed.
        val connectionsJson = jsonObject.optJSONArray("connections")
        if (connectionsJson != null && connectionsJson.length() > 0) {
            val itemsJson = (0 until connectionsJson.length())
                    .mapNotNull { connectionsJson.optJSONObject(it) }

            itemsJson.forEach {
                val profileItem = ProfileItem()
                profileItem.setUid(it.getString("_id"))
                profileItem.setUsername(it.optString("username"))
                profileItem.setFirstName(it.optString("firstName"))
                profileItem.setLastName(it.optString("lastName"))
                connectionsResult.add(profileItem)
            }
        }
        result.setConnections(connectionsResult)

        // setUsers is called only for a non-empty array. Each element goes through getString, so a
        // null element throws.
        val usersJson = jsonObject.optJSONArray("users")
        if (usersJson != null && usersJson.length() > 0) {
            val usersCount: Int = usersJson.length();
            val users: MutableList<String> = MutableList<String>(usersCount) { index -> usersJson.getString(index) }
            result.setUsers(users.toTypedArray())
        }

        // Each key of count maps to its numeric value. A value that is not numeric makes getLong
        // throw, which fails the feed.
        val count: JSONObject? = jsonObject.optJSONObject("count")
        if (count != null && count.length() > 0) {
            val reactionsMap: HashMap<String, Long> = HashMap<String, Long>()
            val keys: Iterator<String> = count.keys()

            while (keys.hasNext()) {
                val key: String = keys.next()
                reactionsMap.set(key, count.getLong(key))
            }
            result.setReactions(reactionsMap)
        }

        // optString gives "" for null or missing slots, and the filter removes those. An empty
        // array still sets an empty array.
        val metaTags = jsonObject.optJSONArray("metaTags")
        if (metaTags != null) {
            val metaTagsList = ArrayList<String>(10)
            for (i in 0 until metaTags.length()) {
                metaTagsList.add(metaTags.optString(i))
            }
            result.setMetaTags(metaTagsList.filter { !it.isNullOrEmpty() }.toTypedArray())
        }

        return result
    }
}
