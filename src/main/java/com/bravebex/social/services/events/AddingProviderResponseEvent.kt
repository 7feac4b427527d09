/*
 * Carries a status, an optional code and an optional error message that defaults to null.
 */
package com.bravebex.social.services.events

class AddingProviderResponseEvent constructor(val status: Int, val code: String?, val errorMessage: String? = null)
