/*
 * Adds FetchResponse helpers: success means a status from 200 to 299 inclusive, optionally with
 * non-empty text, and header lookup ignores key case and returns the first value or null.
 */
@file:JvmName("ExtensionsKt")

package com.bravebex.infrastructure.network

fun FetchResponse.successWithResponseStatus(): Boolean {
    return responseStatus in 200..299
}

fun FetchResponse.successWithContent(): Boolean {
    return responseStatus in 200..299 && responseText.isNotEmpty()
}

fun FetchResponse.getHeaderValue(key: String): String? {
    return responseHeaders?.entries?.firstOrNull { it.key.equals(key, true) }?.value?.firstOrNull()
}
