/*
 * Small helpers: one shares a URL through the system chooser, and one replaces a placeholder in
 * text with a centred inline image.
 */
package `in`.bravebex.launcher.utils

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString

import `in`.bravebex.social.tools.CustomImageSpan

object Utils {

    /**
     * Shares the url as text/plain
     */
    fun shareLink(context: Context, url: String) {
        val sendIntent = Intent()
        sendIntent.type = "text/plain"
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.putExtra(Intent.EXTRA_TEXT, url)
        // If no app handles ACTION_SEND with text/plain, nothing happens, which avoids an
        // ActivityNotFoundException.
        if (sendIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(Intent.createChooser(sendIntent, "Share"))
        }
    }

    fun addImageToText(context: Context, text: String, placeholder: String, imageId: Int): SpannableString {
        val span = SpannableString.valueOf(text)
        // Only the first occurrence gets the image. For example, text "Tap # here" with
        // placeholder "#" gives start 4 and a span over 4..5; the placeholder must occur in the
        // text.
        val start = span.indexOf(placeholder)
        span.setSpan(CustomImageSpan(context, imageId,
                CustomImageSpan.ALIGN_CENTER), start, start + placeholder.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return span
    }
}
