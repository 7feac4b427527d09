/*
 * Answers a ListExternalSourcesRequestEvent with a status and an optional list of sources; unlike
 * the other responses here, it carries no error details.
 */
package com.bravebex.remote.external.services

import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.remote.external.ExternalSource

data class ListExternalSourcesResponseEvent
    constructor(
        override val request: ListExternalSourcesRequestEvent,
        override val status: Int,
        val sources: List<ExternalSource>? = null
    ) : IResponseEvent<ListExternalSourcesRequestEvent>
