/*
 * Produces a letterboxed JPEG thumbnail from the platform's video frame extractor, scaling the
 * frame to fit the requested size on a black background. The result is written to the app's
 * private files. It returns false when no frame is obtained or compression fails.
 */
package com.bravebex.video.components.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.bravebex.extensions.safe
import java.io.File

class MediaThumbnailGenerator(val context: Context): IThumbnailGenerator {
    override fun tryGenerateImage(pathToMedia: File, imageFileName: String, width: Int, height: Int): Boolean {
        var isGenerated = false
        safe {
            val bitmap = ThumbnailUtils.createVideoThumbnail(
                pathToMedia.absolutePath,
                MediaStore.Video.Thumbnails.MINI_KIND
            )
            if (bitmap != null) {
                val media = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                val canvas = Canvas(media)
                canvas.drawColor(0xff000000.toInt())
                var w = width
                // The frame is fitted to the width first, then to the height if it is too tall:
                // 640x480 into 320x180 gives h=240 > 180, so h=180 and w=240, centred at l=40,
                // t=0.
                var h = w * bitmap.height / bitmap.width
                if (h > height) {
                    h = height
                    w = h * bitmap.width / bitmap.height
                }
                val l = (width - w) / 2
                val t = (height - h) / 2
                canvas.drawBitmap(
                    bitmap, Rect(0, 0, bitmap.width, bitmap.height),
                    Rect(l, t, l + w, t + h), null
                )

                // openFileOutput writes into the files directory, the same place the keeper checks
                // for a cached thumbnail.
                val writer = context.openFileOutput(imageFileName, Context.MODE_PRIVATE)
                val compressed = media.compress(Bitmap.CompressFormat.JPEG, 100, writer)
                writer.close()
                bitmap.recycle()
                media.recycle()

                isGenerated = compressed
            }
        }
        return isGenerated
    }

}
