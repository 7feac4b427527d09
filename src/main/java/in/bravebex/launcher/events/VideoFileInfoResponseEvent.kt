/*
 * Event carrying the video model result, which may be null.
 */
package `in`.bravebex.launcher.events

import `in`.bravebex.launcher.models.ExternalVideoModel

class VideoFileInfoResponseEvent(val model: ExternalVideoModel?)
