/*
 * Reports the result of a deck removal by request id, status and deck id.
 */
package com.bravebex.social.services.events

import android.os.Bundle

import `in`.bravebex.social.events.SocialBaseEvent

/**
 * deckId must be given, while bundle defaults to null.
 */
class SocialRemoveDeckResultEvent @JvmOverloads constructor(requestId: Int, status: Int, val deckId: String, bundle: Bundle? = null) : SocialBaseEvent(requestId, status, bundle)
