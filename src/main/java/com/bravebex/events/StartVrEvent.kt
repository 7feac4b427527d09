/*
 * Marker event with no fields, so its type alone carries the request.
 */
package com.bravebex.events

@Suppress("UNUSED")
class StartVrEvent
