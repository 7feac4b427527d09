/*
 * Exposes the list of social account configurations that are available.
 */
package com.bravebex.social

interface ISocialAccountsManager {
    val availableSocialAccounts: List<ISocialAccountConfiguration>
}
