/*
 * Serves the "download" command from dynamic scripts by turning the command JSON into a
 * FetchRequest, running it through the injected IFetcher and converting the FetchResponse back to
 * JSON. Requests read url, verb and optional body and headers. Replies always carry status and
 * body, plus a headers array that is empty when the response has none.
 */
package com.bravebex.dynamicengine

import com.bravebex.extensions.cast
import com.bravebex.extensions.toList
import com.bravebex.infrastructure.network.FetchRequest
import com.bravebex.infrastructure.network.FetchResponse
import com.bravebex.infrastructure.network.IFetcher

import org.json.JSONArray
import org.json.JSONObject

class DownloadCommandHandler (private val fetcher: IFetcher) : IDynamicScriptCommandHandler {
    companion object {
        val HEADERS_NAME = "headers"
        val VERB_NAME = "verb"
        val URL_NAME = "url"
        val BODY_NAME = "body"
        val STATUS_NAME = "status"
        val COMMAND_NAME = "download"
    }
    /**
     * getString throws JSONException when the command has no name field.
     */
    override fun canHandle(command: JSONObject): Boolean = command.getString("name") == COMMAND_NAME

    override fun handle(command: JSONObject): JSONObject {
        val request = buildRequest(command)
        val response = fetcher.fetch(request)
        return responseToJson(response)
    }

    private fun buildRequest(json: JSONObject): FetchRequest {
        val url = json.getString(URL_NAME)
        val verb = json.getString(VERB_NAME)
        val body = if (json.has(BODY_NAME)) json.optString(BODY_NAME) else null
        val headers = parseHeaders(json)
        // The verb is upper-cased, so "get" becomes "GET"; a missing body or headers field stays
        // null rather than empty.
        return FetchRequest(verb.toUpperCase(), url, body, headers)
    }

    /**
     * Expects headers as an array of {name, value} objects; a repeated name keeps the last value.
     */
    private fun parseHeaders(json: JSONObject): HashMap<String, String>? {
        if (!json.has(HEADERS_NAME)) return null
        val headers = HashMap<String, String>()
        val jsonArray = json.getJSONArray(HEADERS_NAME)
        jsonArray.toList().cast<JSONObject>().forEach { headers[it.getString("name")] = it.getString("value") }
        return headers
    }

    private fun responseToJson(response: FetchResponse): JSONObject {
        val json = JSONObject()
        json.put(STATUS_NAME, response.responseStatus)
        json.put(BODY_NAME, response.responseText)
        val responseHeaders = response.responseHeaders
        if (responseHeaders != null)
            json.put(HEADERS_NAME, headersToJsonArray(responseHeaders))
        else
            json.put(HEADERS_NAME, JSONArray())
        return json
    }

    /**
     * Each header becomes {name, value} with value as a JSON array, because one name may carry
     * several values; two Set-Cookie values yield a two-element array.
     */
    private fun headersToJsonArray(map: Map<String, List<String>>): JSONArray {
        val array = JSONArray()
        for (key in map.keys) {
            val item = JSONObject()
            item.put("name", key)
            item.put("value", JSONArray(map.getValue(key)))
            array.put(item)
        }
        return array
    }
}
