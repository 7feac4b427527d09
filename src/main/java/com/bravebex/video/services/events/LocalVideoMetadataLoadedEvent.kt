/*
 * Pairs a media path with the metadata loaded for it.
 */
package com.bravebex.video.services.events

import com.bravebex.video.services.data.LocalVideoFileMetadata

class LocalVideoMetadataLoadedEvent(
    val pathToMedia: String,
    val data: LocalVideoFileMetadata
)
