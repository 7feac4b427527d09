/*
 * Reports detection progress as one of the status codes below, with a mode that may be null.
 */
package com.bravebex.video.services.events

class VideoTypeDetectionResultEvent(
    val status: Int,
    val mode: Int?
) {
    companion object {
        const val STATUS_EMPTY = -1
        const val STATUS_LOADING = 0
        const val STATUS_LOADED = 1
        const val STATUS_FAILED = 2
    }
}
