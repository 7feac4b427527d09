/*
 * Maps a video path to a JPEG name in the app's files directory and creates that image on a cache
 * miss. It asks each generator in turn until one reports success. The name is both the lookup key
 * and the file name handed to the generators, so it must stay free of path separators.
 */
package com.bravebex.video.components.thumbnail

import android.content.Context
import com.bravebex.common.utils.HLog
import java.io.File

class LocalVideoThumbnailKeeper(
    val context: Context,
    val thumbnailGenerators: List<IThumbnailGenerator>,
) {
    val syncObj = Any()

    fun getTumbnail(path: File, width: Int, height: Int, skipCache: Boolean = false): String {
        val thumbnailPath = getThumbnailPathByMediaPath(path)
        val thumbnailFile = context.filesDir.resolve(thumbnailPath)
        // The path is returned even when every generator failed, so the file may not exist.
        if (!thumbnailFile.exists() || skipCache) {
            synchronized(syncObj) {
                generateThumbnail(path, thumbnailPath, width, height)
            }
        }
        return thumbnailFile.absolutePath
    }

    fun getThumbnailPathByMediaPath(mediaPath: File): String {
        return sanitizePath(mediaPath.absolutePath)
    }

    // Long names keep only their tail plus a hash of the full path.
    fun sanitizePath(path: String): String {
        // Every character other than a letter, digit, dot or dash, including "/", becomes "_", so
        // "/sdcard/a b.mp4" gives "_sdcard_a_b.mp4.jpg".
        val s = path.replace(Regex("[^a-zA-Z0-9.-]"), "_")
        return if (s.length > 123) {
            val start = if (s.startsWith("/") || s.startsWith(".")) s.substring(1) else s
            val middle = start.takeLast(113).let { if (it.startsWith(".")) "_" + it.takeLast(116) else it }
            // hashCode may be negative and its string is cut to its last 10 characters, so a
            // typical long name is at most 113 + 10 + 4 = 127 characters.
            val hash = path.hashCode().toString().let { if(it.length > 10) it.takeLast(10) else it }
            "$middle$hash.jpg"
        } else {
            (if (s.startsWith("/")) s.substring(1) else s) + ".jpg"
        }
    }

    private fun generateThumbnail(file: File, imageFileName: String, width: Int, height: Int) {
        if (!thumbnailGenerators.any { it.tryGenerateImage(file, imageFileName, width, height) }) {
            HLog.e(TAG, "Cannot generate thumbnail for path ${file.absolutePath}")
        }
    }

    companion object {
        val TAG: String = LocalVideoThumbnailKeeper::class.java.name
    }
}
