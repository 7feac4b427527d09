/*
 * Request event that asks for an external source to be stored; replaceExists lets it overwrite an
 * existing id.
 */
package com.bravebex.remote.external.services

import com.bravebex.infrastructure.events.IRequestEvent
import com.bravebex.remote.external.ExternalSource

data class AddExternalSourceRequestEvent(
    override val requestId: Int,
    val source: ExternalSource,
    val replaceExists: Boolean = false
) : IRequestEvent
