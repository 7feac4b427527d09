/*
 * Ties a response to its typed request event and an integer status, which callers compare against
 * the companion constants.
 */
package com.bravebex.infrastructure.events

interface IResponseEvent<T : IRequestEvent> {
    companion object {
        val SUCCESS = 10
        val PERMANENT_ERROR = 20
        val TEMPORARY_ERROR = 30
    }

    val request: T
    val status: Int
}
