/*
 * One stream choice: a video URL, an optional separate audio URL, a quality and an optional
 * default flag.
 */
package com.bravebex.remote.external

data class VideoStreamReference(
        val videoStreamUrl: String,
        val audioStreamUrl: String?,
        val quality: Int,
        val default: Boolean?
)
