/*
 * Pairs a provider name with that provider's token as an immutable value.
 */
package com.bravebex.social.services.data

data class UserAuthenticatedData(
        val provider: String,
        val providerToken: String
)
