/*
 * Holds a request identity and the user deck model to add.
 */
package com.bravebex.pulse.services.events.pulse

import `in`.bravebex.social.model.UserDeckModel

class AddDeckRequestEvent(
    val requestIdentity: Int,
    val deck: UserDeckModel
)
