/*
 * Turns JSON text or an already parsed object into an ExternalSource with its three execution
 * scripts. parseFromString parses the text and passes the object to parseFromJson. Both return
 * null instead of throwing when the JSON is malformed or a required key is missing.
 */
package com.bravebex.remote.external

import org.json.JSONException
import org.json.JSONObject

class ExternalSourceParser {

    fun parseFromString(json: String): ExternalSource? {
        return try {
            val jsonObject = JSONObject(json)

            parseFromJson(jsonObject)
        } catch (e:JSONException) {
            null
        }
    }

    fun parseFromJson(json: JSONObject): ExternalSource? {
        return try {
            val id: String = json.getString("id")
            val title: String = json.getString("title")
            // iconUrl and description are optional, so when they are absent the parse still
            // succeeds.
            val iconUrl: String = json.optString("iconUrl")
            val description: String = json.optString("description")

            // The scripts object and all three script keys are required; if any is absent,
            // getString or getJSONObject throws and the result is null.
            val scriptsJson = json.getJSONObject("scripts")
            val listAll = scriptsJson.getString("listAll")
            val getVideoStreamUrlById = scriptsJson.getString("getVideoStreamUrlById")
            val searchByKeyword = scriptsJson.getString("searchByKeyword")

            val scripts = ExternalSourceExecutionScripts(
                    searchByKeyword,
                    listAll,
                    getVideoStreamUrlById
            )

            ExternalSource(
                    id,
                    title,
                    iconUrl,
                    description,
                    scripts
            )
        } catch (e:JSONException) {
            null
        }
    }


}
