/*
 * Returns found videos with their originating request, keeping its identity and thumbnail size.
 */
package com.bravebex.video.services.events

import com.bravebex.video.services.data.LocalVideoFileData

class LocalVideosFoundResultEvent(
    val request: FindLocalVideosRequestEvent,
    val videos: List<LocalVideoFileData>
)
