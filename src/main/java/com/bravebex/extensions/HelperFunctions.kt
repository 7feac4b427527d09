/*
 * Helpers: safe prints and swallows exceptions, cast retypes elements unchecked, toList copies a
 * JSONArray's items.
 */
package com.bravebex.extensions

import org.json.JSONArray

fun safe(action: () -> Unit) {
    try {
        action()
    }
    catch (ex: Exception) {
        ex.printStackTrace()
    }
}

fun <T> List<Any>.cast(): List<T> = map { it as T }

fun JSONArray.toList(): List<Any> = (0 until length()).map { get(it) }.toList()
