/*
 * Auth request; a null permanentKey makes the handler register instead.
 */
package com.bravebex.handlers

import com.bravebex.infrastructure.events.IRequestEvent

data class BravebexAuthRequestEvent(
        override val requestId: Int,
        val permanentKey: String?) : IRequestEvent
