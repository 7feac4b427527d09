/*
 * Reads MediaStore columns for one content or file URI into a string array that lines up with the
 * requested projection. Fixed positions of that array are then copied into image or video models.
 * For file URIs, the row is found by matching the _data column of the search space against the URI
 * path. A failed lookup leaves nulls, so each model keeps its own value for anything missing.
 */
package `in`.bravebex.launcher.utils

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri

import com.bravebex.common.utils.HLog

import `in`.bravebex.launcher.models.ExternalImageModel
import `in`.bravebex.launcher.models.ExternalVideoModel

object OpenFileUtils {
    /**
     * These are positions within the caller's projection. The attributes array must have at least
     * 3 entries for images and 2 for videos, or indexing the result throws.
     */
    private const val EXTERNAL_IMAGE_ID_INDEX = 0
    private const val EXTERNAL_IMAGE_PATH_INDEX = 1
    private const val EXTERNAL_IMAGE_TITLE_INDEX = 2
    private const val EXTERNAL_VIDEO_PATH_INDEX = 0
    private const val EXTERNAL_VIDEO_TITLE_INDEX = 1

    private val TAG = OpenFileUtils::class.java.simpleName

    fun getExternalImageModel(itemUri: Uri, searchSpace: Uri,
                              attributes: Array<String> , contentResolver: ContentResolver): ExternalImageModel {
        val imageAttributes = getItemAttributes(itemUri, searchSpace, attributes, contentResolver)

        return ExternalImageModel().apply {
            try {
                // An id that does not parse is passed to HLog.e, and imageId is left as the model
                // had it.
                imageAttributes[EXTERNAL_IMAGE_ID_INDEX]?.let { imageId = it.toLong() }
            } catch (ex: NumberFormatException) {
                HLog.e(ex)
            }

            imageAttributes[EXTERNAL_IMAGE_PATH_INDEX]?.let { filePath = it }
            imageAttributes[EXTERNAL_IMAGE_TITLE_INDEX]?.let { title = it }
        }
    }

    fun getExternalVideoModel(itemUri: Uri, searchSpace: Uri,
                              attributes: Array<String> , contentResolver: ContentResolver): ExternalVideoModel {
        val videoAttributes = getItemAttributes(itemUri, searchSpace, attributes, contentResolver)

        return ExternalVideoModel().apply {
            videoAttributes[EXTERNAL_VIDEO_PATH_INDEX]?.let { path = it }
            videoAttributes[EXTERNAL_VIDEO_TITLE_INDEX]?.let { title = it }
        }
    }

    private fun getItemAttributes(itemUri: Uri, searchSpace: Uri,
                                  attributes: Array<String>, contentResolver: ContentResolver): Array<String?> {
        val result = arrayOfNulls<String>(attributes.size)
        try {
            var cursor: Cursor? = null

            // A null or other scheme matches neither branch, so the cursor stays null and every
            // entry stays null.
            if (itemUri.scheme.equals(ContentResolver.SCHEME_CONTENT, true)) {
                cursor = contentResolver.query(itemUri, attributes, null, null, null)
            } else if (itemUri.scheme.equals(ContentResolver.SCHEME_FILE, true)) {
                cursor = contentResolver.query(
                        searchSpace,
                        attributes, "_data=? ", arrayOf<String>(itemUri.path!!), null)
            }

            cursor.use { c ->
                if (c != null && c.count > 0 && c.moveToFirst()) {
                    for (i in attributes.indices) {
                        result[i] = c.getString(c.getColumnIndexOrThrow(attributes[i]))
                    }
                }
            }
        } catch (e: Exception) {
            HLog.e(TAG, e)
        }

        return result
    }

    /**
     * Returns 0 for null or unparsable text; for example, "12a" gives 0 after HLog.e.
     */
    fun getItemId(text: String?): Long {
        var result: Long = 0

        if (text != null) {
            try {
                result = text.toLong()
            } catch (ex: Exception) {
                HLog.e(TAG, ex)
            }

        }

        return result
    }

}
