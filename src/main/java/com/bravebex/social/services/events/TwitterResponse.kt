/*
 * Reports a Twitter response by request id, requestMean and status.
 */
package com.bravebex.social.services.events

import `in`.bravebex.social.events.SocialBaseEvent

class TwitterResponse(requestId: Int, val requestMean: Int, status: Int) : SocialBaseEvent(requestId, status)
