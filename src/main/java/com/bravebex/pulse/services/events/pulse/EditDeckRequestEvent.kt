/*
 * Holds a request identity and the edited user deck model.
 */
package com.bravebex.pulse.services.events.pulse

import `in`.bravebex.social.model.UserDeckModel

class EditDeckRequestEvent(
    val requestIdentity: Int,
    val deck: UserDeckModel
)
