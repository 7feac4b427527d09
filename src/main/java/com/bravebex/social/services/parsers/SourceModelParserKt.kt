/*
 * Provides extension helpers for SourceModelParser. One copies the fields shared by every source
 * and falls back to an empty string or false for any missing key. The other splits a route's query
 * object into the plain and composite parameter maps of a BravebexRequest.
 */
@file:JvmName("SourceModelParserKt")

package com.bravebex.social.services.parsers

import com.bravebex.social.services.models.sources.BravebexSourceModel
import com.bravebex.social.services.models.sources.SourceModel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
internal fun SourceModel.parseFromJson(json: JSONObject) {
    image = json.optString("iconUrl", "")
    url = json.optString("url", "")
    description = json.optString("description", "")
    notSafe = json.optBoolean("notSafe", false)
}

// array values are composite parameters, everything else goes to the plain parameters
@Throws(JSONException::class)
internal fun BravebexSourceModel.BravebexRequest.parseQueryParams(json: JSONObject) {
    // Keys are visited in the object's own iteration order.
    json.keys().forEach {
        var notParsed = true
        val jsonArray = json.optJSONArray(it)
        if (jsonArray != null) {
            parseCompositeParameterValue(it, jsonArray)
            notParsed = false
        }
        if (notParsed) {
            // Scalar values are stored as strings, so {"limit": 20} puts "limit" mapped to "20".
            json.optString(it, null)
                ?.let { value -> plainQueryParams[it] = value }
        }
    }
}

@Throws(JSONException::class)
private fun BravebexSourceModel.BravebexRequest.parseCompositeParameterValue(key: String, jsonArray: JSONArray) {
    (0 until jsonArray.length()).forEach {
        // For key "filter" with [{"field":"lang","value":"en"}], this stores
        // compositeQueryParams["filter"]["lang"] = "en". Entries that are not objects or lack
        // "field" are skipped. The inner map is created on first use and then reused, so a
        // repeated field overwrites the earlier value and a missing "value" stores an empty
        // string.
        jsonArray.optJSONObject(it)?.let { innerObject ->
            innerObject.optString("field", null)
                ?.let { innerKey ->
                    val field = compositeQueryParams.get(key) ?: run { HashMap<String, String>().apply { compositeQueryParams.put(key, this) } }
                    field[innerKey] = innerObject.optString("value")
                }
        }
    }
}
