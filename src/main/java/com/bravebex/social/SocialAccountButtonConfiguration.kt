/*
 * Holds a button title plus an icon resource id that may be null.
 */
package com.bravebex.social

data class SocialAccountButtonConfiguration(
        val title: String,
        val iconResourceId: Int?)
