/*
 * Declares a single read-only list of strings, phoneAuthCountries, for implementers.
 */
package com.bravebex.onboarding

interface IOnboardingConfig {
    val phoneAuthCountries: List<String>
}
