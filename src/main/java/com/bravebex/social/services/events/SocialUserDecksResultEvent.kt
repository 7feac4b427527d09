package com.bravebex.social.services.events

import android.os.Bundle

import `in`.bravebex.social.events.SocialBaseEvent
import `in`.bravebex.social.model.UserDeckModel

import java.util.ArrayList

/**
 * Fired when requesting user decks completed
 *
 * Returning data:
 *      decks and their total count
 */
class SocialUserDecksResultEvent @JvmOverloads constructor(requestId: Int,
                                                           status: Int,
                                                           bundle: Bundle? = null,
                                                           val decks: ArrayList<UserDeckModel>? = null,
                                                           val total: Int = 0) : SocialBaseEvent(requestId, status, bundle)
