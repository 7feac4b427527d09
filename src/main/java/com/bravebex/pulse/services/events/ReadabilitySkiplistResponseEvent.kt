/*
 * Holds the skiplist reply with request id and status code; the skiplist may be null.
 */
package com.bravebex.pulse.services.events

import com.bravebex.pulse.services.data.ReadabilitySkiplist

class ReadabilitySkiplistResponseEvent(
    val requestId: Int,
    val statusCode: Int,
    val skiplist: ReadabilitySkiplist?
)
