/*
 * Answers a list-videos request with a status; the video items and error details are both optional
 * and default to null, so either can be left out.
 */
package com.bravebex.remote.external.services

import com.bravebex.remote.external.ExternalVideoDescriptionItem

data class ListVideosFromExternalSourceResponseEvent
    constructor(
        override val request: ListVideosFromExternalSourceRequestEvent,
        override val status: Int,
        val videos: List<ExternalVideoDescriptionItem>? = null,
        override val exceptionDetails: ExternalSourceError? = null
    ) : IExternalSourceResponseEvent<ListVideosFromExternalSourceRequestEvent>
