/*
 * Carries a video's title, thumbnail path and duration, which defaults to zero.
 */
package com.bravebex.video.services.data

data class LocalVideoFileMetadata(
    val title: String,
    val duration: Long = 0,
    val pathToTumbnail: String
)
