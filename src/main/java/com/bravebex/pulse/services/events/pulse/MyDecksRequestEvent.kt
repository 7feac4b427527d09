/*
 * A request named for "my decks", carrying only a request identity.
 */
package com.bravebex.pulse.services.events.pulse

class MyDecksRequestEvent(
    val requestIdentity: Int
)
