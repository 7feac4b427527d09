/*
 * Pairs a security context id with one social account's button settings.
 */
package com.bravebex.social

interface ISocialAccountConfiguration {
    val matchingSecurityContextId: String
    val buttonConfig: SocialAccountButtonConfiguration
}
