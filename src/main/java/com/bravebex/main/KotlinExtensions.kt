/*
 * Provides extension helpers for bounds-checked substrings, null-tolerant visibility toggles,
 * SearchView hint icon and text size, fade animation, and reading a stream into a UTF-8 string.
 */
package com.bravebex.main

import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.support.v7.widget.SearchView.SearchAutoComplete
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView

import com.bravebex.common.utils.HLog

import `in`.bravebex.launchers.base.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Returns the whole string instead of throwing. For example, "hello" with (1,3) gives "el", while
 * (3,3) or (2,9) give "hello".
 */
fun String.safetySubstring(start: Int, end: Int): String = if (this.length > 0 && start >= 0 && end > start && this.length >= end) this.substring(start, end) else this

/**
 * Uses an inclusive range. For example, "hello" with 1..3 gives "ell", while 1..5 gives "hello"
 * because last must be below the length.
 */
fun String.safetySubstring(range: IntRange): String = if (this.length > 0 && !range.isEmpty() && this.length > range.last) this.substring(range) else this

/**
 * false means GONE, not INVISIBLE. A null receiver is ignored.
 */
fun View?.setVisible(isVisible: Boolean) {
    this?.visibility = if (isVisible) View.VISIBLE else View.GONE
}

/**
 * Both INVISIBLE and GONE count as not visible, and null is false.
 */
fun View?.isVisible() = this != null && this.visibility == View.VISIBLE

fun TextView.setTextOrHide(text: String?) {
    // Null or empty text only hides the view and leaves its previous text in place.
    if (text == null || text.isEmpty()) {
        setVisible(false)
    } else {
        setVisible(true)
        setText(text)
    }
}

/**
 * textSize is in pixels. The icon is an iconSize square truncated to int, placed on the middle of
 * three spaces, and the existing hint follows. Calling this again adds another icon, because the
 * current hint already holds the previous one.
 */
fun SearchView.setSearchTextSizeAndHintIcon(textSize: Float, iconSize: Float, @DrawableRes iconRes: Int) {
    val searchPlate = findViewById<SearchAutoComplete>(R.id.search_src_text)!!
    searchPlate.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
    var searchIcon: Drawable? = ContextCompat.getDrawable(context, iconRes)

    searchIcon?.setBounds(0, 0, iconSize.toInt(), iconSize.toInt())

    val imageSpan = ImageSpan(searchIcon!!)
    val hintPlaceholder = "   "
    val ssb = SpannableStringBuilder(hintPlaceholder)
    ssb.setSpan(imageSpan, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    ssb.append(queryHint)
    queryHint = ssb
}

fun SearchView.setSearchHintIcon(@DrawableRes iconRes: Int) {
    val searchPlate = findViewById<View>(R.id.search_src_text)
    val textSize = (searchPlate as SearchAutoComplete).textSize
    var searchIcon: Drawable? = ContextCompat.getDrawable(context, iconRes)
    // For example, 40px text gives a 50px icon.
    val size = (textSize * 1.25).toInt()
    searchIcon?.setBounds(0, 0, size, size)

    val imageSpan = ImageSpan(searchIcon!!)
    val hintPlaceholder = "   "
    val ssb = SpannableStringBuilder(hintPlaceholder)
    ssb.setSpan(imageSpan, 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    ssb.append(queryHint)
    queryHint = ssb
}

fun SearchView.setSearchTextSize(textSize: Float) {
    val searchPlate = findViewById<SearchAutoComplete>(R.id.search_src_text)!!
    searchPlate.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
}

fun View.setAnimatedVisible(isVisible: Boolean,
                            fromStart: Boolean = false,
                            duration: Long = 200L) {
    val aimAlpha = if (isVisible) 1.0f else 0.0f
    // Does nothing when the view already matches the target, checking VISIBLE against the
    // requested state.
    if (this.isVisible() != isVisible) {
        val startAlpha = if (isVisible) 0.0f else 1.0f
        // Without fromStart, a GONE view fading in stays hidden during the animation and appears
        // at full alpha when it ends.
        if (fromStart) {
            this.alpha = startAlpha
            this.setVisible(true)
        }
        this.animate()?.run {
            alpha(aimAlpha)
            setDuration(duration)
            // Sets the final visibility and alpha, so a fade-out ends as GONE.
            withEndAction {
                this@setAnimatedVisible.setVisible(isVisible)
                this@setAnimatedVisible.alpha = aimAlpha
            }
            start()
        }
    }
}

fun InputStream.safetyRead(): String? {
    try {
        val inputReader = BufferedReader(InputStreamReader(this, kotlin.text.Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
        // use closes the reader, and with it this stream, after reading to the end. An IOException
        // is logged and yields null.
        return inputReader.use { it.readText() }
    } catch (e: IOException) {
        HLog.e("InputStream", "safetyRead", e)
        return null
    }
}
