/*
 * Carries a status and ResourceModel recommendations (empty by default), with the request id
 * always fixed at 0.
 */
package com.bravebex.social.services.events

import com.bravebex.pulse.services.data.ResourceModel

import `in`.bravebex.social.events.SocialBaseEvent

class RecommendationsReceivedEvent(status: Int, val recommendations: List<ResourceModel> = emptyList()) : SocialBaseEvent(0, status)
