package com.bravebex.authentication.facebook.handlers

import com.bravebex.infrastructure.events.IResponseEvent

/**
 * bravebexToken is non-null only with SUCCESS status, as FacebookLoginHandler builds it.
 */
data class LoginFacebookResponseEvent(
        override val request: LoginFacebookRequestEvent,
        override val status: Int,
        val bravebexToken: String?
) : IResponseEvent<LoginFacebookRequestEvent>
