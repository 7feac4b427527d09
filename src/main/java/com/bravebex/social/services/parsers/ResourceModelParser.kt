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

    /**
     * The whole string must parse as a JSON array. Malformed input is logged and gives an empty
     * list instead of throwing.
     */
    fun parseResourceList(json: String, delta: Long): List<ResourceModel> {
        return try {
            parseResourceList(JSONArray(json), delta)
        } catch (e: JSONException) {
            HLog.e(SocialSubhandler.TAG, e)
            ArrayList()
        }
    }

    /**
     * An element that is not an object, or that lacks "_id" or "title", is logged and dropped. The
     * remaining resources keep their array order.
     */
    fun parseResourceList(jsonArray: JSONArray, delta: Long): List<ResourceModel> {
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
    fun parseResource(o: JSONObject, delta: Long): ResourceModel {
        val typeStr = o.optString("type")
        // A missing or unrecognised type maps to 0, the same as "video".
        val type = when(typeStr) {
            "video" -> 0
            "text" -> 1
            else -> 0
        }
        val m = ResourceModel(
            o.getString("_id"),
            o.getString("title"),
            type
        )
        m.icon = o.optString("icon")
        m.ownerId = o.optString("ownerFacebookId")
        // server timestamps are in seconds; shift by the clock delta, or use now if missing
        var time = o.optLong("created_ts") * 1000
        // For example, a created_ts of 1500 becomes 1500000 ms, plus delta (local minus server). A missing or zero
        // value becomes the current time with no shift.
        m.created = if (time == 0L) System.currentTimeMillis() else time + delta
        m.viewCount = o.optInt("viewCount")
        m.commentCount = o.optInt("commentCount")
        m.reactionCount = o.optInt("reactionCount")
        m.commentCount = o.optInt("commentCount")
        m.bookmarkCount = o.optInt("bookmarkCount")
        m.reactionTag = o.optString("myReaction")
        m.duration = o.optLong("duration")
        m.creationDate = o.optLong("pubDate")
        m.description = o.optString("description")
        m.url = o.optString("url")
        m.contentAuthor = o.optString("author")
        m.isBookmarked = o.optBoolean("isBookmarkedByMe")
        m.totalConnectionCount = o.optInt("totalConnectionCount")
        m.notSafe = o.optBoolean("notSafe")

        // A source that fails to parse is ignored, and the resource is still returned with
        // provider unset.
        val source = o.optJSONObject("source")
        if (source != null) {
            try {
                val s = SourceModelParser.parseSource(source)
                m.provider = s
            } catch (e: JSONException) {
            }
        }
        var comment = o.optJSONObject("lastComment")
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
            // The message defaults to null, so a missing message and an empty one are both
            // rejected below. A missing emoji becomes "".
            val msg = comment.optJSONObject("payload")?.optString("message", null)
            val reaction = comment.optJSONObject("payload")?.optString("emoji") ?: ""
            // A last comment is kept only if it has a user with a non-empty id and a non-empty
            // message.
            if (owner != null && owner.uid.isNotEmpty() && !msg.isNullOrEmpty()) {
                m.comments = listOf(
                    CommentModel(
                        owner,
                        msg,
                        reaction))
            }
        }

        val currentConnections = mutableListOf<ProfileItem>()
        val data = o.optJSONArray("connections")
        if (data != null && data.length() > 0) {
            (0 until data.length())
                .mapNotNull { data.optJSONObject(it) }
                .forEach {
                    currentConnections.add(ProfileItem().apply {
                        // A connection without "_id" throws. That drops the whole resource, not
                        // just this connection.
                        uid = it.getString("_id")
                        username = it.optString("username")
                        firstName = it.optString("firstName")
                        lastName = it.optString("lastName")
                    })
                }
        }
        // This is always set, to an empty list when there are no connections.
        m.connections = currentConnections

        val emotionsObj = o.optJSONObject("count")
        // Amounts are indexed in EMOTIONS_TAGS order, and a missing tag counts as 0. An absent or
        // empty "count" leaves emotionsAmounts untouched.
        if (emotionsObj != null && emotionsObj.length() > 0) {
            for (i in SocialConstants.EMOTIONS_TAGS.indices) {
                m.emotionsAmounts[i] = emotionsObj.optInt(SocialConstants.EMOTIONS_TAGS[i])
            }
        }
        val listTags = o.optJSONArray("metaTags")
        if (listTags != null) {
            // Empty tags are dropped.
            m.metaTags = (0 until listTags.length())
                .map { listTags.optString(it) }
                .filter {it.isNotEmpty()}
        }
        return m
    }
}
