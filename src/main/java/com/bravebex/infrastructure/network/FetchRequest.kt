/*
 * Describes one HTTP call as a verb and URL, with an optional body and optional headers.
 */
package com.bravebex.infrastructure.network

data class FetchRequest(
    val verb: String,
    val url: String,
    val body: String? = null,
    val headers: Map<String, String>? = null
)
