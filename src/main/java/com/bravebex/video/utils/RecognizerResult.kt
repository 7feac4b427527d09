package com.bravebex.video.utils

/**
 * What [FrameExtractor] found in a video: the stereo layout (0 mono, 1 top-bottom, 2 side by
 * side) and whether the picture is a panorama.
 */
data class RecognizerResult(val stereoMode: Int, val isPanoramic: Boolean) {
    val panoramicString: String
        get() = if (isPanoramic) "panoramic" else "flat"

    val modeString: String
        get() = when (stereoMode) {
            1 -> "top-bottom"
            2 -> "side-by-side"
            else -> "mono"
        }
}
