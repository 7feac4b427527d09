/*
 * Holds the request id and URL for a readability lookup.
 */
package com.bravebex.pulse.services.events

class ReadabilityRequestEvent(
    val requestId: Int,
    val url: String)
