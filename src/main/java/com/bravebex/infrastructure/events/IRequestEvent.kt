/*
 * Declares the contract for request events: each exposes an integer request id.
 */
package com.bravebex.infrastructure.events

interface IRequestEvent {
    val requestId: Int
}
