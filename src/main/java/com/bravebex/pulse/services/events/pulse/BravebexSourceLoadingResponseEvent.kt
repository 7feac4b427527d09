/*
 * Holds loaded resources for a source: request identity, status, item list, a total kept
 * separately from the list size, and the requested source.
 */
package com.bravebex.pulse.services.events.pulse

import com.bravebex.pulse.services.data.ResourceModel
import com.bravebex.social.services.models.sources.BravebexSourceModel

class BravebexSourceLoadingResponseEvent(
    val requestIdentity: Int,
    val status: Int,
    val items: List<ResourceModel>,
    val total: Int,
    val requestedSource: BravebexSourceModel
)
