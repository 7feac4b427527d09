/*
 * Result codes for linking: success is zero, error is one, cancel is minus one.
 */
package com.bravebex.social

object SocialLinkingConstants {
    val LINK_SUCCESS = 0
    val LINK_ERROR = 1
    val LINK_CANCEL = -1
}
