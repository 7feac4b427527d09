/*
 * Adds nullable error details to the generic response contract bound to a request type, and keeps
 * one shared code constant in its companion.
 */
package com.bravebex.remote.external.services

import com.bravebex.infrastructure.events.IRequestEvent
import com.bravebex.infrastructure.events.IResponseEvent

interface IExternalSourceResponseEvent<T : IRequestEvent> : IResponseEvent<T> {
    val exceptionDetails: ExternalSourceError?

    companion object {

        val EXCEPTION_IN_EXTRENAL_SOURCE_SCRIPT = 1000
    }
}
