package com.bravebex.video.utils

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/**
 * Takes frames at 30% and 60% of a video (scaled to width x height) and guesses its layout:
 * a stereo pair has two nearly equal halves (top/bottom or left/right), and an equirectangular
 * panorama has an eye picture of 2:1 or wider whose left and right edges meet.
 */
class FrameExtractor(val context: Context, val width: Int, val height: Int) {
    private var retriever: MediaMetadataRetriever? = null
    private var videoWidth = 0
    private var videoHeight = 0
    private var durationMs = 0L

    fun open(path: String) {
        close()
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(path)
        } catch (e: Exception) {
            r.release()
            throw e
        }
        retriever = r
        videoWidth = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
        videoHeight = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
        durationMs = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
    }

    fun detectStereoAndPanoramicModes(): RecognizerResult? {
        val r = retriever ?: return null
        val frames = FRAME_PROGRESS.mapNotNull { progress ->
            r.getFrameAtTime((durationMs * progress * 1000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?.let { frame -> luma(Bitmap.createScaledBitmap(frame, width, height, true)).also { frame.recycle() } }
        }
        if (frames.isEmpty()) return null
        val topBottom = frames.map { halvesDifference(it, false) }.average()
        val sideBySide = frames.map { halvesDifference(it, true) }.average()
        val stereoMode = when {
            topBottom < STEREO_THRESHOLD && topBottom <= sideBySide -> 1
            sideBySide < STEREO_THRESHOLD -> 2
            else -> 0
        }
        // Aspect ratio of one eye's picture.
        var eyeWidth = videoWidth.toFloat()
        var eyeHeight = videoHeight.toFloat()
        if (stereoMode == 1) eyeHeight /= 2 else if (stereoMode == 2) eyeWidth /= 2
        val wide = eyeHeight > 0 && eyeWidth / eyeHeight >= PANORAMA_RATIO
        val seam = frames.map { seamDifference(it, stereoMode) }.average()
        return RecognizerResult(stereoMode, wide && seam < SEAM_THRESHOLD)
    }

    fun close() {
        retriever?.release()
        retriever = null
    }

    private fun luma(bitmap: Bitmap): IntArray {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        bitmap.recycle()
        for (i in pixels.indices) {
            val c = pixels[i]
            pixels[i] = ((c shr 16 and 0xff) * 299 + (c shr 8 and 0xff) * 587 + (c and 0xff) * 114) / 1000
        }
        return pixels
    }

    /** Mean absolute difference (0..255) between the two halves of a frame. */
    private fun halvesDifference(l: IntArray, leftRight: Boolean): Double {
        var sum = 0L
        var n = 0
        if (leftRight) {
            val half = width / 2
            for (y in 0 until height) for (x in 0 until half) {
                sum += Math.abs(l[y * width + x] - l[y * width + x + half]); n++
            }
        } else {
            val half = height / 2
            for (y in 0 until half) for (x in 0 until width) {
                sum += Math.abs(l[y * width + x] - l[(y + half) * width + x]); n++
            }
        }
        return if (n == 0) 255.0 else sum.toDouble() / n
    }

    /** Mean absolute difference between the left and right edge columns of the first eye. */
    private fun seamDifference(l: IntArray, stereoMode: Int): Double {
        val eyeW = if (stereoMode == 2) width / 2 else width
        val eyeH = if (stereoMode == 1) height / 2 else height
        if (eyeW < 2 || eyeH == 0) return 255.0
        var sum = 0L
        for (y in 0 until eyeH) sum += Math.abs(l[y * width] - l[y * width + eyeW - 1])
        return sum.toDouble() / eyeH
    }

    companion object {
        private val FRAME_PROGRESS = floatArrayOf(0.3f, 0.6f).toList()
        private const val STEREO_THRESHOLD = 12.0
        private const val SEAM_THRESHOLD = 20.0
        private const val PANORAMA_RATIO = 1.9f
    }
}
