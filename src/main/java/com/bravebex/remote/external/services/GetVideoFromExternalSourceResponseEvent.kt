/*
 * Pairs the original request with a status code; the video data and the error details both default
 * to null, so either may be left out.
 */
package com.bravebex.remote.external.services

import com.bravebex.remote.external.ExternalVideoData

data class GetVideoFromExternalSourceResponseEvent
    constructor(
        override val request: GetVideoFromExternalSourceRequestEvent,
        override val status: Int,
        val externalVideoData: ExternalVideoData? = null,
        override val exceptionDetails: ExternalSourceError? = null
    ) : IExternalSourceResponseEvent<GetVideoFromExternalSourceRequestEvent>
