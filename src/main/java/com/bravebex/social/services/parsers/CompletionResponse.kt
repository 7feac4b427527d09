/*
 * Success flag and code produced by AuthParser.parseCompletionResponse.
 */
package com.bravebex.social.services.parsers

data class CompletionResponse(
    val success: Boolean = false,
    val code: String = ""
)
