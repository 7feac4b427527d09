/*
 * Asks for the list of external sources, identified only by its request id.
 */
package com.bravebex.remote.external.services

import com.bravebex.infrastructure.events.IRequestEvent

data class ListExternalSourcesRequestEvent
    constructor(override val requestId: Int) : IRequestEvent
