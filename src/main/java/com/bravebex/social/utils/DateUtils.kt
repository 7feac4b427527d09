/*
 * Turns counts, timestamps and durations into display strings, and builds one HTML profile line
 * from user text. Counts become whole M or K figures. A timestamp is shown as a locale date, an
 * Android relative span or a compact age such as "3d", depending on how far it lies before the
 * current clock. Durations go through the shared UTC formatters. All members live in the companion
 * object, so callers use them without an instance.
 */
package com.bravebex.social.utils

import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import android.text.format.DateUtils as AndroidDateUtils

class DateUtils {
    companion object {
        /**
         * Pinned to UTC so a duration in milliseconds prints as elapsed clock time with no local
         * offset added, e.g. 90000 gives "01:30".
         */
        private val minutesDateFormat: SimpleDateFormat = SimpleDateFormat("mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        private val hoursDateFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
        /**
         * A month counts as 28 days here, so a year is 12 * 28 = 336 days; only generateShortDate
         * uses these two values.
         */
        private var MONTH_IN_MILLIS: Long = 28 * AndroidDateUtils.DAY_IN_MILLIS.toLong()
        private var YEAR_IN_MILLIS: Long = 12 * MONTH_IN_MILLIS
        private var MILLION = 1000000
        private var THOUSAND = 1000

        /**
         * Integer division truncates: 1,500,000 gives "1M" and 2,999 gives "2K". The thousand test
         * is strict, so exactly 1000 prints as "1000" while 1001 prints as "1K".
         */
        fun generateShortCount(count: Int): String {
            if (count >= MILLION) {
                return (count / MILLION).toString() + "M"
            }

            if (count > THOUSAND) {
                return (count / THOUSAND).toString() + "K"
            }

            return count.toString()
        }

        /**
         * Anything two or more days old gets the locale's default date format; newer times get a
         * relative phrase from Android.
         */
        fun generateLongDate(timestamp: Long): String {
            val diff = System.currentTimeMillis() - timestamp
            if (diff >= TimeUnit.DAYS.toMillis(2)) { // two days or more
                val format = SimpleDateFormat.getDateInstance()
                return format.format(Date(timestamp))
            } else {
                // The resolution grows with the age: under a minute uses seconds, under an hour
                // uses minutes, under a day uses hours, and one to two days uses days.
                val resolution = if (diff < AndroidDateUtils.DAY_IN_MILLIS) {
                    if (diff >= AndroidDateUtils.HOUR_IN_MILLIS) {
                        AndroidDateUtils.HOUR_IN_MILLIS
                    } else if (diff >= AndroidDateUtils.MINUTE_IN_MILLIS) {
                        AndroidDateUtils.MINUTE_IN_MILLIS
                    } else {
                        AndroidDateUtils.SECOND_IN_MILLIS
                    }
                } else {
                    AndroidDateUtils.DAY_IN_MILLIS
                }
                return AndroidDateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), resolution).toString()
            }
        }

        /**
         * Takes the largest unit the age reaches and truncates, so 10 days gives "1w" and 40 days
         * gives "1mo". Ages under one second fall through to Android's numeric relative span.
         * Negative ages, meaning a timestamp ahead of the local clock, also fall through.
         */
        fun generateShortDate(timestamp: Long): String {
            val diff = System.currentTimeMillis() - timestamp
            if (diff >= YEAR_IN_MILLIS) { // more than year
                return (diff / YEAR_IN_MILLIS).toString() + "y"
            } else if (diff >= MONTH_IN_MILLIS) { // more than month
                return (diff / MONTH_IN_MILLIS).toString() + "mo"
            } else if (diff >= AndroidDateUtils.WEEK_IN_MILLIS) { // more than week
                return (diff / AndroidDateUtils.WEEK_IN_MILLIS).toString() + "w"
            } else if (diff >= AndroidDateUtils.DAY_IN_MILLIS) { // more than day
                return (diff / AndroidDateUtils.DAY_IN_MILLIS).toString() + "d"
            } else if (diff >= AndroidDateUtils.HOUR_IN_MILLIS) {// more than hour
                return (diff / AndroidDateUtils.HOUR_IN_MILLIS).toString() + "h"
            } else if (diff >= AndroidDateUtils.MINUTE_IN_MILLIS) {// more than minute
                return (diff / AndroidDateUtils.MINUTE_IN_MILLIS).toString() + "m"
            } else if (diff >= AndroidDateUtils.SECOND_IN_MILLIS) {// more than second
                return (diff / AndroidDateUtils.SECOND_IN_MILLIS).toString() + "s"
            } else {
                return AndroidDateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                        AndroidDateUtils.SECOND_IN_MILLIS, AndroidDateUtils.FORMAT_NUMERIC_DATE).toString()
            }
        }

        /**
         * The argument is a length in milliseconds, not an instant. Over one hour it prints as
         * HH:mm:ss, e.g. 3,725,000 gives "01:02:05"; otherwise it prints as mm:ss.
         */
        fun generateDurationTime(timestamp: Long): String {
            val date = Date(timestamp)
            return if (timestamp > AndroidDateUtils.HOUR_IN_MILLIS) hoursDateFormat.format(date) else minutesDateFormat.format(date)
        }

        /**
         * Username, emotion and message are each HTML-encoded. A non-empty emotion is wrapped in
         * colons. The grey age is added only when created is positive; with created at 0 the
         * template is empty, so the formatted age comes out empty.
         */
        fun getProfileMessageWithEmotion(username: String, message: String, emotion: String, created: Long = 0): String {
            val timeTemplate = if (created > 0) "<font color=\"#bbbbbb\">%s</font>" else ""
            return "<b>${TextUtils.htmlEncode(username)}</b> ${if (TextUtils.isEmpty(emotion)) "" else ":${TextUtils.htmlEncode(emotion)}:"} ${TextUtils.htmlEncode(message)} ${String.format(timeTemplate, DateUtils.generateShortDate(created))}"
        }
    }
}
