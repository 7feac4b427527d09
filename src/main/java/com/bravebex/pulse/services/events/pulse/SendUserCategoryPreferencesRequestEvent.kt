/*
 * Implements IRequestEvent by overriding requestId, and also carries a list of category strings.
 */
package com.bravebex.pulse.services.events.pulse

import com.bravebex.infrastructure.events.IRequestEvent

class SendUserCategoryPreferencesRequestEvent(
    override val requestId: Int,
    val categories: List<String>
): IRequestEvent
