/*
 * Holds a request identity, a list of decks, and a separate list of decks to remove.
 */
package com.bravebex.pulse.services.events.pulse

import `in`.bravebex.social.model.UserDeckModel

class UpdateDecksListRequestEvent(
    val requestIdentity: Int,
    val decks: List<UserDeckModel>,
    val decksToRemove: List<UserDeckModel>
)
