/*
 * Builds SourceModel subclasses from source JSON, choosing the class by the "type" field.
 * parseSource reads the required "_id" and the title, picks a subclass, copies the shared fields
 * through the parseFromJson extension, and then sets the type-specific data: an RSS URL, or a
 * request built by parseBravebexRequest from the "route" object. parseSources maps an array in
 * order, and any element that throws aborts the whole call.
 */
package com.bravebex.social.services.parsers

import com.bravebex.social.services.models.sources.FeedSourceModel
import com.bravebex.social.services.models.sources.BravebexSourceModel
import com.bravebex.social.services.models.sources.SourceModel
import com.bravebex.social.services.models.sources.TextSourceModel
import com.bravebex.social.services.models.sources.UnspecifiedSourceModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object SourceModelParser {

    @Throws(JSONException::class)
    fun parseSources(sourcesJson: JSONArray): ArrayList<SourceModel> {
        return ArrayList((0 until sourcesJson.length())
            .map {
                parseSource(sourcesJson.getJSONObject(it))
            })
    }

    @Throws(JSONException::class)
    fun parseSource(sourceJson: JSONObject): SourceModel {
        // A missing type reads as an empty string and lands in the fallback branch.
        val sourceType = sourceJson.optString("type")
        val sourceId = sourceJson.getString("_id")
        val sourceTitle = sourceJson.optString("title")
        val source = when (sourceType) {
            "rss" -> {
                val rssSource = TextSourceModel(sourceId, sourceTitle)
                rssSource.parseFromJson(sourceJson)
                // An absent "rssUrl" stores an empty string.
                rssSource.rssUrl = sourceJson.optString("rssUrl", "")
                rssSource
            }
            "bravebex" -> {

                // Under "bravebex", only the id "feed" selects FeedSourceModel. Both variants
                // require a "route" object and throw without it.
                if (sourceId == "feed") {
                    val feedSource = FeedSourceModel(sourceId, sourceTitle)
                    feedSource.parseFromJson(sourceJson)

                    feedSource.contentRequest = parseBravebexRequest(sourceJson.getJSONObject("route"))
                    feedSource
                } else {
                    val bravebexSource = BravebexSourceModel(sourceId, sourceTitle)
                    bravebexSource.parseFromJson(sourceJson)

                    bravebexSource.contentRequest = parseBravebexRequest(sourceJson.getJSONObject("route"))
                    bravebexSource
                }
            }
            else -> {
                // Any other type, including a missing one, gets only the shared fields.
                val unknown = UnspecifiedSourceModel(sourceId, sourceTitle)
                unknown.parseFromJson(sourceJson)
                unknown
            }
        }
        return source
    }

    @Throws(JSONException::class)
    private fun parseBravebexRequest(json: JSONObject): BravebexSourceModel.BravebexRequest {
        // "endpoint" is required and throws when absent. "query" is optional, and without it the
        // request has no parsed parameters.
        val request = BravebexSourceModel.BravebexRequest(json.getString("endpoint"))
        val queryParam = json.optJSONObject("query")
        if (queryParam != null) {
            request.parseQueryParams(queryParam)
        }
        return request
    }
}
