/*
 * Carries UserAuthenticatedData as an event payload and has no behavior of its own.
 */
package com.bravebex.social.services.events

import com.bravebex.social.services.data.UserAuthenticatedData

class UserAuthenticatedRequestEvent(
        val data: UserAuthenticatedData
)
