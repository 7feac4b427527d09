/*
 * Returns a Twitter auth URL and request token along with the request id and status.
 */
package com.bravebex.social.services.events

import `in`.bravebex.social.events.SocialBaseEvent

/**
 * Both strings default to empty when they are omitted.
 */
class TwitterAuthUrlResponse(requestId: Int,
                             status: Int,
                             val authUrl: String = "",
                             val requestToken: String = "") : SocialBaseEvent(requestId, status)
