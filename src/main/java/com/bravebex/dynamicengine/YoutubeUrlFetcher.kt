/*
 * Serves GET fetch requests by downloading the URL body as a string, sending the optional user
 * agent. Any other verb throws IllegalArgumentException before a download starts.
 */
package com.bravebex.dynamicengine

import com.bravebex.infrastructure.network.FetchRequest
import com.bravebex.infrastructure.network.FetchResponse
import com.bravebex.infrastructure.network.IFetcher
import com.bravebex.remote.services.data.YoutubeUrlHandler

class YoutubeUrlFetcher(val userAgent: String?) : IFetcher {
    override fun fetch(request: FetchRequest): FetchResponse {
        when(request.verb) {
            "GET" -> {}
            else -> throw IllegalArgumentException("Only GET requests are supported now")
        }

        val result: String = YoutubeUrlHandler.unsafeDownloadString(request.url, userAgent)
        // Status 200 and an empty map are fixed here, not taken from the download.
        return FetchResponse(request, result, 200, HashMap())
    }
}
