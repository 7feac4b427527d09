/*
 * Answer to a BravebexAuthRequestEvent. Each failure the handler posts carries an empty sessionId,
 * a null permanentKey and possibly an errorMessage.
 */
package com.bravebex.handlers

import com.bravebex.infrastructure.events.IResponseEvent

data class BravebexAuthResponseEvent(override val request: BravebexAuthRequestEvent,
                                     override val status: Int,
                                     val sessionId: String,
                                     val permanentKey: String?,
                                     val errorMessage: String? = null
) : IResponseEvent<BravebexAuthRequestEvent>
