/*
 * Toast request whose defaults are duration 0, message id -1 and no message text.
 */
package com.bravebex.events

data class ToastEvent(
    val duration: Int = 0,
    val messageId: Int = -1,
    val message: String? = null
)
