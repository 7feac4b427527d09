/*
 * Holds a request identity and the source model to add.
 */
package com.bravebex.pulse.services.events.pulse

import com.bravebex.social.services.models.sources.SourceModel

class AddSourceRequestEvent(
    val requestIdentity: Int,
    val source: SourceModel
)
