/*
 * Reads a video's title and duration through libVLC and pairs them with a cached thumbnail path
 * into a LocalVideoFileMetadata. A LocalVideoThumbnailKeeper tries MediaThumbnailGenerator first
 * and VlcThumbnailGenerator second. readMetadata serialises calls for one reader by locking on
 * that keeper, and canReadMetadata is a cheap extension check to run before it.
 */
package com.bravebex.video.components

import android.content.Context
import com.bravebex.video.components.thumbnail.IThumbnailGenerator
import com.bravebex.video.components.thumbnail.LocalVideoThumbnailKeeper
import com.bravebex.video.components.thumbnail.MediaThumbnailGenerator
import com.bravebex.video.components.thumbnail.VlcThumbnailGenerator
import com.bravebex.video.services.data.LocalVideoFileMetadata
import com.bravebex.video.utils.VLCInstance
import java.io.File
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.util.Extensions

class VideoMetadataReader(val context: Context) {
    /**
     * List order is fallback order: the VLC generator runs only when the media-store generator
     * returns false.
     */
    private val thumbnailKeeper = LocalVideoThumbnailKeeper(context,
        listOf<IThumbnailGenerator>(
            MediaThumbnailGenerator(context),
            VlcThumbnailGenerator(context)
        )
    )

    fun readMetadata(file: File, thumbnailWidth: Int, thumbnailHeight: Int): LocalVideoFileMetadata {
        val filePath = file.absolutePath
        return synchronized(thumbnailKeeper) {
            var libVlc: LibVLC? = null
            var media: Media? = null
            try {
                libVlc = VLCInstance.get(context)
                media = Media(libVlc, filePath)
                // Audio, subtitles and on-screen display are switched off because only the parsed
                // metadata is used.
                media.addOption(":no-audio")
                media.addOption(":no-spu")
                media.addOption(":no-osd")
                media.parse()
                // An absent or empty title tag falls back to the file name, so "clip.mp4" yields
                // "clip".
                val title = media.getMeta(Media.Meta.Title).let {
                    if (it.isNullOrEmpty()) file.nameWithoutExtension else it
                }
                val duration = media.duration
                // The libVLC objects are freed before thumbnailing, since the VLC generator
                // obtains its own instance through VLCInstance.get.
                media.release()
                libVlc.release()
                VLCInstance.reset()
                val filename = thumbnailKeeper.getTumbnail(file, thumbnailWidth, thumbnailHeight)
                LocalVideoFileMetadata(title, duration, filename)
            } catch (e: Exception) {
                media?.release()
                libVlc?.release()
                VLCInstance.reset()
                throw e
            }
        }
    }

    fun canReadMetadata(file: File): Boolean {
        return when {
            file.isDirectory -> false
            else -> {
                // For "Movie.MKV" this gives "mkv", which is looked up as ".mkv"; a name without a
                // dot gives "" and is rejected.
                val ext = file.name.substringAfterLast('.', "").toLowerCase()
                when {
                    ext.isEmpty() -> false
                    else -> Extensions.VIDEO.contains(".$ext")
                }
            }
        }
    }
}
