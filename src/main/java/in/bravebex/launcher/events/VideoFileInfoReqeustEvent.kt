/*
 * Event that wraps an Intent to request video file details.
 */
package `in`.bravebex.launcher.events

import android.content.Intent

class VideoFileInfoReqeustEvent(val intent: Intent)
