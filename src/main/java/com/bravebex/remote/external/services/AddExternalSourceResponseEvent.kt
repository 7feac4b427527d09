/*
 * Response to an add-source request, which carries either a shared status code or the code for an
 * already-stored id.
 */
package com.bravebex.remote.external.services

import com.bravebex.infrastructure.events.IResponseEvent

data class AddExternalSourceResponseEvent(
    override val request: AddExternalSourceRequestEvent,
    override val status: Int
) : IResponseEvent<AddExternalSourceRequestEvent> {
    companion object {
        val SOURCE_ALREADY_EXISTS: Int
            get() = sourceAlreadyExistsCode

        /**
         * SOURCE_ALREADY_EXISTS reads this value, 1000, on every access; nothing here changes it.
         */
        private var sourceAlreadyExistsCode = 1000
    }
}
