package com.bravebex.social.services.events

import android.os.Bundle

import `in`.bravebex.social.events.SocialBaseEvent

/**
 * Fired when updating user decks completed
 *
 * Returning data:
 *      nothing
 */
class SocialUpdateUserDecksResultEvent @JvmOverloads constructor(requestId: Int, status: Int, bundle: Bundle? = null) : SocialBaseEvent(requestId, status, bundle)
