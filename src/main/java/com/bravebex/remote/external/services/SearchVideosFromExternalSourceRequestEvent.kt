/*
 * Works like the list-videos request but adds a query string, so it carries the source id, the
 * query and the paging together.
 */
package com.bravebex.remote.external.services

import com.bravebex.infrastructure.events.IRequestEvent
import com.bravebex.remote.external.PagerData

data class SearchVideosFromExternalSourceRequestEvent
    constructor(
        override val requestId: Int,
        val externalSourceId: String,
        val query: String,
        val pager: PagerData
    ) : IRequestEvent
