/*
 * Error details from a failed source script, carried back to the requester.
 */
package com.bravebex.remote.external.services

data class ExternalSourceError(
    val message: String,
    val location: String,
    val details: String
)
