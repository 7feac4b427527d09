package com.bravebex.social.services.events

import android.os.Bundle

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.model.UserDeckModel

/**
 * Fired when adding new deck completed
 *
 * Returning data:
 *      deck is a new deck, if any
 */
class SocialAddDeckResultEvent @JvmOverloads constructor(requestId: Int,
                                                         status: Int,
                                                         bundle: Bundle? = null,
                                                         val deck: UserDeckModel? = null) : SocialBaseEvent(requestId, status, bundle)
