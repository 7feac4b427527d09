/*
 * Carries the Facebook token that FacebookLoginHandler posts to the server.
 */
package com.bravebex.authentication.facebook.handlers

import com.bravebex.infrastructure.events.IRequestEvent

data class LoginFacebookRequestEvent(
        override val requestId: Int,
        val token: String
) : IRequestEvent
