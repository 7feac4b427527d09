/*
 * Implements IResponseEvent typed to its own request event, so it holds that whole request object
 * plus an integer status.
 */
package com.bravebex.pulse.services.events.pulse

import com.bravebex.infrastructure.events.IResponseEvent

class SendUserCategoryPreferencesResponseEvent(
    override val request: SendUserCategoryPreferencesRequestEvent,
    override val status: Int
): IResponseEvent<SendUserCategoryPreferencesRequestEvent>
