/*
 * Defines the four provider name strings, firebase, bravebex, facebook and digits, as compile-time
 * constants.
 */
package com.bravebex.social.services.data

class AuthenticationConstants {
    companion object {
        const val FIREBASE_AUTH_PROVIDER = "firebase"
        const val BRAVEBEX_AUTH_PROVIDER = "bravebex"
        const val FACEBOOK_AUTH_PROVIDER = "facebook"
        const val DIGITS_AUTH_PROVIDER = "digits"
    }
}
