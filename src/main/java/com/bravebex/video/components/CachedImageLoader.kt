/*
 * Loads bitmaps from file paths through an in-memory cache: a hit calls back at once on the
 * caller's thread, while a miss decodes the file on one of three pool threads and calls back from
 * that thread. The check-and-put runs under a lock on the cache, so concurrent misses for one path
 * end up handing every caller the same bitmap. A missing file or a failed decode is only logged,
 * and the callback is not invoked for it.
 */
package com.bravebex.video.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.bravebex.common.utils.HLog
import com.bravebex.common.utils.MemoryCache
import com.bravebex.executeSafe
import java.io.File
import java.util.concurrent.Executors

class CachedImageLoader {
    private val cache = MemoryCache()
    private val executor = Executors.newFixedThreadPool(3)

    fun loadImage(path: String, callback: (Bitmap) -> Unit) {
        val bitmap = cache.get(path)
        if (bitmap != null) {
            callback(bitmap)
        } else{
            executor.executeSafe {
                HLog.d(TAG, "Cache miss $path")
                val file = File(path)
                if (file.exists()) {
                    // decodeFile returns null when the file cannot be decoded as an image, which
                    // the else branch below logs.
                    val thumbBitmap = BitmapFactory.decodeFile(path)
                    if (thumbBitmap != null) {
                        // Another thread may have cached the same path meanwhile; keep the first one
                        val savedBitmap = synchronized(cache) {
                            val cachedBitmap = cache.get(path)
                            if (cachedBitmap != null) {
                                cachedBitmap
                            } else {
                                cache.put(path, thumbBitmap)
                                thumbBitmap
                            }
                        }
                        callback(savedBitmap)
                    } else {
                        HLog.e(TAG, "Bitmap is null for $path")
                    }
                } else {
                    HLog.e(TAG, "Bitmap file $path doesn't exist")
                }
            }
        }
    }

    companion object {
        val TAG = MemoryCache::class.java.name
    }
}
