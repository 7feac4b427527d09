/*
 * Turns server JSON for content items into ResourceModel objects. The string entry point builds a
 * JSONArray and hands it to the array overload, which calls parseResource on each element. A
 * malformed string yields an empty list. An element that throws is logged and dropped, so the
 * other elements still parse. parseResource fills scalar fields with defaulting opt calls, passes
 * the nested "source" object to SourceModelParser, and builds the last comment, connections,
 * per-emotion counts and meta tags, with delta used only in the timestamp conversion.
 */
package com.bravebex.social.services.parsers

import com.bravebex.common.utils.HLog
import com.bravebex.pulse.services.data.ResourceModel
import com.bravebex.social.services.subhandlers.SocialSubhandler
import `in`.bravebex.social.data.SocialConstants
import `in`.bravebex.social.model.CommentModel
import `in`.bravebex.social.model.ProfileItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ResourceModelParser {

    fun parseResourceList(json: String, delta: Long): List<ResourceModel> {
        return try {
            parseResourceList(JSONArray(json), delta)
        } catch (e: JSONException) {
            HLog.e(SocialSubhandler.TAG, e)
            ArrayList()
        }
    }

    fun parseResourceList(jsonArray: JSONArray, delta: Long): List<ResourceModel> {
        // The result keeps array order, and elements that failed become null and are removed, so
        // three elements where the second lacks "_id" give two models.
        return (0 until jsonArray.length())
            .mapNotNull {
                try {
                    parseResource(jsonArray.getJSONObject(it), delta)
                } catch (jex: JSONException) {
                    HLog.e(SocialSubhandler.TAG, jex)
                    null
                }
            }
    }

    @Throws(JSONException::class)
    fun parseResource(resourceJson: JSONObject, delta: Long): ResourceModel {
        // optString returns an empty string for a missing key, so a missing or unknown type falls
        // to the video branch, and only "text" selects a web article.
        val typeStr = resourceJson.optString("type")
        val type = when(typeStr) {
            "video" -> ResourceModel.TYPE_VIDEO
            "text" -> ResourceModel.TYPE_WEB_ARTICLE
            else -> ResourceModel.TYPE_VIDEO
        }
        // "_id" and "title" are read with getString, so a missing one throws JSONException out of
        // this method.
        val resource = ResourceModel(
            resourceJson.getString("_id"),
            resourceJson.getString("title"),
            type
        )
        resource.icon = resourceJson.optString("icon")
        resource.ownerId = resourceJson.optString("ownerFacebookId")
        // server timestamps are in seconds; shift by the clock delta, or use now if missing
        var time = resourceJson.optLong("created_ts") * 1000
        // For example, a created_ts of 1500 becomes 1500000 ms, plus delta (local minus server). A missing or zero
        // value becomes the current time with no shift.
        resource.created = if (time == 0L) System.currentTimeMillis() else time + delta
        resource.viewCount = resourceJson.optInt("viewCount")
        resource.commentCount = resourceJson.optInt("commentCount")
        resource.reactionCount = resourceJson.optInt("reactionCount")
        resource.commentCount = resourceJson.optInt("commentCount")
        resource.bookmarkCount = resourceJson.optInt("bookmarkCount")
        resource.reactionTag = resourceJson.optString("myReaction")
        resource.duration = resourceJson.optLong("duration")
        resource.creationDate = resourceJson.optLong("pubDate")
        resource.description = resourceJson.optString("description")
        resource.url = resourceJson.optString("url")
        resource.contentAuthor = resourceJson.optString("author")
        resource.isBookmarked = resourceJson.optBoolean("isBookmarkedByMe")
        resource.totalConnectionCount = resourceJson.optInt("totalConnectionCount")
        resource.notSafe = resourceJson.optBoolean("notSafe")

        // A source that fails to parse is ignored, and provider keeps whatever value ResourceModel
        // gives it.
        val source = resourceJson.optJSONObject("source")
        if (source != null) {
            try {
                resource.provider = SourceModelParser.parseSource(source)
            } catch (e: JSONException) {
            }
        }
        var comment = resourceJson.optJSONObject("lastComment")
        if (comment != null) {
            val user = comment.optJSONObject("user")
            var owner: ProfileItem? = null
            if (user != null) {
                owner = ProfileItem()
                owner.uid = user.optString("_id")
                owner.username = user.optString("username")
                owner.firstName = user.optString("firstName")
                owner.lastName = user.optString("lastName")
            }
            // The null fallback keeps an absent message distinct from a present one for the check
            // below, while a missing emoji becomes an empty string.
            val msg = comment.optJSONObject("payload")?.optString("message", null)
            val reaction = comment.optJSONObject("payload")?.optString("emoji") ?: ""
            // A comment is kept only when the user has a non-empty "_id" and the message is
            // non-empty; otherwise the comments field is left unchanged.
            if (owner != null && owner.uid.isNotEmpty() && !msg.isNullOrEmpty()) {
                resource.comments = listOf(
                    CommentModel(
                        owner,
                        msg,
                        reaction))
            }
        }

        // Connections are always assigned, as an empty list when the array is absent or empty, and
        // entries that are not objects are skipped.
        val currentConnections = mutableListOf<ProfileItem>()
        val data = resourceJson.optJSONArray("connections")
        if (data != null && data.length() > 0) {
            (0 until data.length())
                .mapNotNull { data.optJSONObject(it) }
                .forEach {
                    currentConnections.add(ProfileItem().apply {
                        // A connection without "_id" throws here, which fails the whole resource
                        // rather than only that connection.
                        uid = it.getString("_id")
                        username = it.optString("username")
                        firstName = it.optString("firstName")
                        lastName = it.optString("lastName")
                    })
                }
        }
        resource.connections = currentConnections

        val emotionsObj = resourceJson.optJSONObject("count")
        if (emotionsObj != null && emotionsObj.length() > 0) {
            // Each slot of emotionsAmounts lines up with the tag at the same index, and a tag
            // missing from "count" stores 0. When "count" is absent or empty, the array is left
            // untouched.
            for (i in SocialConstants.EMOTIONS_TAGS.indices) {
                resource.emotionsAmounts[i] = emotionsObj.optInt(SocialConstants.EMOTIONS_TAGS[i])
            }
        }
        val listTags = resourceJson.optJSONArray("metaTags")
        if (listTags != null) {
            // Empty entries are dropped, so ["news", "", "sport"] becomes a list of two tags.
            resource.metaTags = (0 until listTags.length())
                .map { listTags.optString(it) }
                .filter {it.isNotEmpty()}
        }
        return resource
    }
}
