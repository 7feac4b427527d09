/*
 * Small helpers for swallowing exceptions, casting and converting lists, and adding optional JSON
 * properties.
 */
package com.bravebex

import com.google.gson.JsonObject

import org.json.JSONArray

fun safe(action: () -> Unit) {
    try {
        action()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun <T> List<*>.cast(): List<T> {
    return mapTo(ArrayList()) { it as T }
}

/**
 * An empty array gives the range 0..-1 and so an empty list.
 */
fun JSONArray.toList() = (0..length() - 1).mapTo(ArrayList()) { get(it) }.toList()

fun JsonObject.addOptProperty(property: String, value: String?) {
    // A null or empty value leaves the object unchanged.
    if (!value.isNullOrEmpty()) {
        addProperty(property, value)
    }
}
