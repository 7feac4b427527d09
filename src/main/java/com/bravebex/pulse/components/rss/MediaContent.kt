/*
 * Immutable holder that pairs a media item's Uri with its MIME type and medium string.
 */
package com.bravebex.pulse.components.rss

import android.net.Uri

class MediaContent(
        val url: Uri,
        val mimeType: String,
        val medium: String
) {

}
