/*
 * Holds a request identity and the source model whose resources should be loaded.
 */
package com.bravebex.pulse.services.events.pulse

import com.bravebex.social.services.models.sources.BravebexSourceModel

class BravebexSourceLoadingRequestEvent(
    val requestIdentity: Int,
    val source: BravebexSourceModel
)
