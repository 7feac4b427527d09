/*
 * Records a mode chosen for a file path; unlike the result event's mode, it is never null.
 */
package com.bravebex.video.services.events

class VideoTypeDetectionUserSelectionEvent(
    val filePath: String,
    val mode: Int
)
