/*
 * Immutable event that carries a request id, a type string and arbitrary data for InboxApiHandler.
 */
package com.bravebex.pulse.services

class InboxRequestEvent(
    val requestId: Int,
    val type: String,
    val data: Any
) {
}
