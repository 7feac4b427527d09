/*
 * Decides whether a local video is 2D, 3D or 360 and remembers the answer per absolute path in
 * VideoDatabaseHelper. A request first posts a loading status, then looks up the database. A
 * stored type is reported at once; otherwise sampled frames are classified. A user's manual choice
 * overwrites the stored type for that path.
 */
package com.bravebex.video.services

import android.content.Context
import com.bravebex.VideoConstants
import com.bravebex.common.services.IHostedHandler
import com.bravebex.common.utils.HLog
import com.bravebex.database.VideoDatabaseHelper
import com.bravebex.video.services.events.VideoTypeDetectionRequestEvent
import com.bravebex.video.services.events.VideoTypeDetectionResultEvent
import com.bravebex.video.services.events.VideoTypeDetectionUserSelectionEvent
import com.bravebex.video.utils.FrameExtractor
import com.bravebex.video.utils.RecognizerResult
import de.greenrobot.event.EventBus
import java.io.File

class LocalVideoTypeDetectionHandler(
    val eventBus: EventBus,
    val context: Context
) : IHostedHandler {

    private val databaseHelper: VideoDatabaseHelper = VideoDatabaseHelper(context)

    override fun requireRegisterSticky(): Boolean = false

    /**
     * A new thread is started for each request, so several detections can run at the same time.
     */
    fun onEvent(event: VideoTypeDetectionRequestEvent) {
        // Detection runs on its own thread.
        Thread(Runnable { detectVideoType(event) }).start()
    }

    /**
     * With greenrobot EventBus, onEventBackgroundThread delivers the event off the main thread, so
     * the database write does not block it.
     */
    fun onEventBackgroundThread(event: VideoTypeDetectionUserSelectionEvent) {
        // The path is made absolute so it matches the key that detectVideoType reads and writes.
        val normalizedPath = File(event.filePath).absolutePath
        databaseHelper.addVideo(normalizedPath, event.mode)
    }

    private fun detectVideoType(event: VideoTypeDetectionRequestEvent) {
        val start = System.currentTimeMillis()
        var frameExtractor: FrameExtractor? = null
        var normalizedPath: String? = null
        // The try is an expression: its last value, or the catch's 2D fallback, becomes videoType.
        val videoType = try {
            val file = File(event.filePath)
            normalizedPath = file.absolutePath
            if (HLog.isAvailable()) {
                HLog.d(TAG, "filename: " + file.name + ", width: " + event.width + ", height: " + event.height)
            }
            eventBus.post(VideoTypeDetectionResultEvent(VideoTypeDetectionResultEvent.STATUS_LOADING, null))
            // check in DB
            try {
                val taxID = databaseHelper.getVideoType(normalizedPath)
                if (HLog.isAvailable()) {
                    HLog.d(TAG, "find video in db with type = $taxID")
                }
                if (taxID != null) {
                    eventBus.post(VideoTypeDetectionResultEvent(VideoTypeDetectionResultEvent.STATUS_LOADED, taxID))
                    // This returns from the whole method. The finally block still runs, but
                    // frameExtractor is still null, and nothing is posted again or stored.
                    return
                }
            } catch (e: Exception) {
                // A database failure is only logged, and detection falls through to frame
                // analysis.
                HLog.e(TAG, e)
            }

            // compute taxonomy ID
            frameExtractor = FrameExtractor(context, event.width, event.height)
            frameExtractor.open(normalizedPath)
            val framesStartTime = System.currentTimeMillis()
            val recognizerResult = frameExtractor.detectStereoAndPanoramicModes()
            if (HLog.isAvailable()) HLog.d(TAG, "extracted frames for " + (System.currentTimeMillis() - framesStartTime) + " ms")
            if (recognizerResult != null) {
                HLog.d(
                    TAG, "video ${file.name} ${recognizerResult.panoramicString} mode: ${recognizerResult.modeString}"
                )
                toVideoType(recognizerResult)
            } else {
                // If the recognizer gives no result, the video is treated as plain 2D.
                VideoConstants.MODE_VIDEO_2D
            }
        } catch (e: Exception) {
            HLog.e(TAG, e)
            // Clearing the path keeps a fallback 2D result from being stored as if it had been
            // detected.
            normalizedPath = null
            VideoConstants.MODE_VIDEO_2D
        } finally {
            try {
                if (HLog.isAvailable()) {
                    HLog.d(TAG, "consuming time = " + (System.currentTimeMillis() - start)/1000f)
                }
                // The extractor is closed on every path where it was created, including failures
                // during open or detection.
                frameExtractor?.close()
            } catch (e: java.lang.Exception) {
                HLog.e(TAG, e)
            }
        }

        eventBus.post(VideoTypeDetectionResultEvent(VideoTypeDetectionResultEvent.STATUS_LOADED, videoType))
        // Null if detection threw; then nothing is stored.
        normalizedPath?.let {
            databaseHelper.addVideo(it, videoType)
        }
    }


    // Maps the stereo mode and panorama flag to a video type id.
    private fun toVideoType(recognizerResult: RecognizerResult): Int {
        // Examples: stereoMode 1 without panorama gives MODE_VIDEO_V3D. stereoMode 2 with panorama
        // gives MODE_VIDEO_H360. An unknown mode such as 5 falls back to 2D.
        return when (recognizerResult.stereoMode) {
            0 -> {
                if (recognizerResult.isPanoramic) VideoConstants.MODE_VIDEO_360
                else VideoConstants.MODE_VIDEO_2D
            }
            1 -> {
                if (recognizerResult.isPanoramic) VideoConstants.MODE_VIDEO_V360
                else VideoConstants.MODE_VIDEO_V3D
            }
            2 -> {
                if (recognizerResult.isPanoramic) VideoConstants.MODE_VIDEO_H360
                else VideoConstants.MODE_VIDEO_H3D
            }
            else -> VideoConstants.MODE_VIDEO_2D
        }
    }

    companion object {
        val TAG = LocalVideoTypeDetectionHandler::class.java.simpleName
        private val FRAME_PROGRESS_ARRAY = arrayOf(0.3f, 0.6f)
    }
}
