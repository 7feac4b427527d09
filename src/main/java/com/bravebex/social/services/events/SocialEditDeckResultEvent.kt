package com.bravebex.social.services.events

import android.os.Bundle

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.model.UserDeckModel

/**
 * Fired when editing a deck completed
 *
 * Returning data:
 *      deck is the edited deck, if any
 */
class SocialEditDeckResultEvent @JvmOverloads constructor(requestId: Int,
                                                          status: Int,
                                                          bundle: Bundle? = null,
                                                          val deck: UserDeckModel? = null) : SocialBaseEvent(requestId, status, bundle)
