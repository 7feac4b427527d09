/*
 * Fallback thumbnail source that asks libVLC to render a frame at the requested size and saves it
 * as a JPEG in the app's private files. Calls are serialised on a per-instance lock, and each call
 * creates and frees its own LibVLC and Media. An IOException is reported as false, so the keeper
 * sees a failed attempt, while other exceptions propagate through the keeper and the metadata
 * reader.
 */
package com.bravebex.video.components.thumbnail

import android.content.Context
import android.graphics.Bitmap
import com.bravebex.video.utils.VLCInstance
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.util.VLCUtil

class VlcThumbnailGenerator(val context: Context): IThumbnailGenerator {
    val _lock = Any()

    override fun tryGenerateImage(pathToMedia: File, imageFileName: String, width: Int, height: Int): Boolean {
        synchronized(_lock) {
            val filePath = pathToMedia.absolutePath
            var libVlc: LibVLC? = null
            var media: Media? = null
            try {
                libVlc = VLCInstance.get(context)
                media = Media(libVlc, filePath)
                media.parse()
                // The returned bytes are copied straight into an ARGB_8888 bitmap of width x
                // height, so the buffer must hold at least width*height*4 bytes or
                // copyPixelsFromBuffer throws.
                val pixels = VLCUtil.getThumbnail(media, width, height)
                media.release()
                libVlc.release()
                VLCInstance.reset()
                if (pixels != null) {
                    val thumbnailBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    thumbnailBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels))
                    val writer = context.openFileOutput(imageFileName, Context.MODE_PRIVATE)
                    val compressed = thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, writer)
                    writer.close()
                    thumbnailBitmap.recycle()
                    return compressed
                }
            } catch (e: IOException) {
                media?.release()
                libVlc?.release()
                VLCInstance.reset()
                e.printStackTrace()
            } catch (e: Exception) {
                media?.release()
                libVlc?.release()
                VLCInstance.reset()
                throw e
            }
            return false
        }
    }
}
