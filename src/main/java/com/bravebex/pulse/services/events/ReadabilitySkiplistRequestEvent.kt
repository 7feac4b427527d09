/*
 * A request for the readability skiplist, carrying only a request id.
 */
package com.bravebex.pulse.services.events

class ReadabilitySkiplistRequestEvent(
    val requestId: Int
)
