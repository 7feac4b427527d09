/*
 * Holds the status, body text and headers of a reply, together with the request that produced it.
 */
package com.bravebex.infrastructure.network

data class FetchResponse(
    val request: FetchRequest,
    val responseText: String,
    val responseStatus: Int,
    val responseHeaders: Map<String, List<String>>?
)
