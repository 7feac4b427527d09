/*
 * Asks for detection of a file's video type at a given width and height.
 */
package com.bravebex.video.services.events

class VideoTypeDetectionRequestEvent(val filePath: String, val width: Int, val height: Int)
