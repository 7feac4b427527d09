/*
 * Holds one saved item's display, statistics and source fields as mutable defaults, with schemeId
 * joining or splitting type and id around a colon.
 */
package `in`.bravebex.social.services.data

import android.os.Bundle
import android.text.TextUtils
import com.bravebex.social.services.models.sources.SourceModel
import java.util.Locale

class BookmarkData {
    var id: String = ""
    var score: Int = 0
    var type: String = ""
    var title: String = ""
    var icon: String = ""
    var metaTags: Array<String> = emptyArray()
    var resourceType: String= ""
    var description: String= ""
    var url: String= ""
    var author: String= ""
    var publicationDate: Long = 0
    var duration: Long = 0
    var viewCount: Int = 0
    var commentCount: Int = 0
    var reactionCount: Int = 0
    var created: Long = 0
    var payloads = Bundle()
    var source: SourceModel?= null
    var reactionsAmounts: IntArray = IntArray(0)
    var ownerFacebookId: String = ""
    var notSafe: Boolean = false

    // "type:id", with "unknown" standing in for an empty type
    var schemeId: String
        get() = String.format(Locale.ENGLISH, "%s:%s", if (TextUtils.isEmpty(type)) "unknown" else type, id)
        set(schemeId) {
            // Splits at the first colon only, so setting "video:a:b" gives type "video" and id
            // "a:b".
            val index = schemeId.indexOf(':')
            type = schemeId.substring(0, index)
            id = schemeId.substring(index + 1)
        }
}
