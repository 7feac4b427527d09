/*
 * Holds a request identity and the string id of the deck to remove.
 */
package com.bravebex.pulse.services.events.pulse

class RemoveDeckRequestEvent(
    val requestIdentity: Int,
    val deckId: String
)
