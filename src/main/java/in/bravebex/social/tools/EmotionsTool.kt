/*
 * Turns colon-wrapped emotion tags inside a Spannable into image spans, using one of three
 * pattern-to-drawable tables kept per icon size. The companion's init block fills all three tables
 * from the shared constants when the companion is first used, so each process variant finds them
 * already loaded. Callers pick a size through process, process16dp or process48dp, and all three
 * run the same matching loop.
 */
package `in`.bravebex.social.tools

import android.content.Context
import android.text.Spannable
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import `in`.bravebex.social.data.SocialConstants
import java.util.HashMap
import java.util.regex.Pattern

class EmotionsTool {
    companion object {
        /**
         * The table used by plain process and by addEmotion(emotion, resource); init fills it from
         * the 24dp resources.
         */
        private val emoticons = HashMap<Pattern, Int>()
        private val emoticons16dp = HashMap<Pattern, Int>()
        private val emoticons48dp = HashMap<Pattern, Int>()

        fun process(context: Context, spannable: Spannable, alignment: Int = DynamicDrawableSpan.ALIGN_BOTTOM): Boolean {
            return process(emoticons, context, spannable, alignment)
        }

        fun process16dp(context: Context, spannable: Spannable, alignment: Int = DynamicDrawableSpan.ALIGN_BOTTOM): Boolean {
            return process(emoticons16dp, context, spannable, alignment)
        }

        fun process48dp(context: Context, spannable: Spannable, alignment: Int = DynamicDrawableSpan.ALIGN_BOTTOM): Boolean {
            return process(emoticons48dp, context, spannable, alignment)
        }

        //Replace every emoticon tag found in the spannable with its image span
        fun process(
                emoticons: HashMap<Pattern, Int>,
                context: Context,
                spannable: Spannable,
                alignment: Int
        ): Boolean {
            var hasChanges = false
            // HashMap order is unspecified, so when two patterns hit the same text, which span
            // ends up in place is not fixed.
            for (entry in emoticons) {
                val p = entry.key
                val resource = entry.value

                //figure out where the emoticon is, going through all the patterns available
                val m = p.matcher(spannable)
                while (m.find()) {
                    var set = true

                    //don't set a span if it is inside another span
                    for (span in spannable.getSpans(m.start(), m.end(), ImageSpan::class.java)) {
                        if (spannable.getSpanStart(span) >= m.start()
                                && spannable.getSpanEnd(span) <= m.end())
                            spannable.removeSpan(span)
                        else {
                            set = false
                            break
                        }
                    }
                    //if the span is allowed, set it! Everything is fine
                    if (set) {
                        hasChanges = true
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed right at either edge out of
                        // the emoticon span.
                        spannable.setSpan(
                                CustomImageSpan(context, resource, alignment),
                                m.start(),
                                m.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }

            // True if any pattern set at least one span; removals alone do not count.
            return hasChanges
        }

        fun addEmotion(emotion: String, resource: Int) {
            addEmotion(emoticons, emotion, resource)
        }

        fun addEmotion(emotions: HashMap<Pattern, Int>, emotion: String, resource: Int) {
            // Wraps the tag in colons, so the tag "like" matches the literal text ":like:".
            addPattern(emotions, ":$emotion:", resource)
        }

        //create the pattern for a certain emotion, compiling it so that it can be used
        private fun addPattern(hashMap: HashMap<Pattern, Int>, emotion: String, resource: Int) {
            // Quoting makes regex characters in a tag match literally. Since Pattern compares by
            // identity, adding the same tag twice creates two separate keys.
            hashMap[Pattern.compile(Pattern.quote(emotion))] = resource
        }

        //add all the emotions to the set
        init {
            val tags = SocialConstants.EMOTIONS_TAGS.toMutableList()
            // "like" is appended to the shared tag list. A tag with no entry in one size's
            // resource map is skipped for that size only.
            tags.add("like")
            for (tag in tags) {
                SocialConstants.EMOTIONS_RESOURCES_16DP[tag]?.let {
                    addEmotion(emoticons16dp, tag, it)
                }
                SocialConstants.EMOTIONS_RESOURCES_24DP[tag]?.let {
                    addEmotion(tag, it)
                }
                SocialConstants.EMOTIONS_RESOURCES_48DP[tag]?.let {
                    addEmotion(emoticons48dp, tag, it)
                }
            }
        }
    }
}
