/*
 * Request event that asks one stored external source for the streams of one video.
 */
package com.bravebex.remote.external.services

import com.bravebex.infrastructure.events.IRequestEvent

data class GetVideoFromExternalSourceRequestEvent(
    override val requestId: Int,
    val externalSourceId: String,
    val videoId: String
) : IRequestEvent
