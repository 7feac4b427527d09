/*
 * Pairs a value with the moment it was wrapped, which defaults to the current time, for later age
 * checks.
 */
package com.bravebex.storage

data class TimedContainer<T>(val value: T, val timeStamp: Long = System.currentTimeMillis())
