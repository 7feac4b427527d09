/*
 * Holds a readability lookup reply: request id, URL, status code and a non-null result model.
 */
package com.bravebex.pulse.services.events

import com.bravebex.pulse.services.data.ReadabilityDataModel

class ReadabilityResponseEvent(
    val requestId: Int,
    val url: String,
    val statusCode: Int,
    val result: ReadabilityDataModel
)
