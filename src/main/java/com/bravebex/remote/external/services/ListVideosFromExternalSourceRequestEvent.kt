/*
 * Requests videos from one external source, picked by its string id, with paging given by
 * PagerData.
 */
package com.bravebex.remote.external.services

import com.bravebex.infrastructure.events.IRequestEvent
import com.bravebex.remote.external.PagerData

data class ListVideosFromExternalSourceRequestEvent
    constructor(
        override val requestId: Int,
        val externalSourceId: String,
        val pager: PagerData
    ) : IRequestEvent
