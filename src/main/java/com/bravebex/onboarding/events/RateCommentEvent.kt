package com.bravebex.onboarding.events

/**
 * Event payload carrying the comment typed in the rate dialog; it may be blank.
 */
class RateCommentEvent(val message: String)
