/*
 * Event that asks to open a shared item identified by its share id.
 */
package com.bravebex.events

class OpenShareItemEvent(val shareId: String)
