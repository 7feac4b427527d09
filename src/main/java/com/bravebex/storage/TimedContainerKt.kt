/*
 * Age checks for timed containers. Each one truncates the elapsed milliseconds to whole seconds,
 * minutes or hours and compares the result with the threshold, so 119 seconds counts as 1 minute.
 */
@file:JvmName("TimedContainerKt")

package com.bravebex.storage

fun <T> TimedContainer<out T>.laterThanSeconds(seconds: Int): Boolean =
        ((System.currentTimeMillis() - timeStamp) / 1000) >= seconds


fun <T> TimedContainer<out T>.laterThanMinutes(minutes: Int): Boolean =
        ((System.currentTimeMillis() - timeStamp) / 60000) >= minutes

fun <T> TimedContainer<out T>.laterThanHours(hours: Int): Boolean =
        ((System.currentTimeMillis() - timeStamp) / 3600000) >= hours
