/*
 * Holds one video's file path and folder, with metadata null unless supplied.
 */
package com.bravebex.video.services.data

data class LocalVideoFileData(
    val path: String,
    val folder: String,
    val metadata: LocalVideoFileMetadata? = null
)
