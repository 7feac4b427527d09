/*
 * Declares access to the user token and profile, either possibly null.
 */
package com.bravebex.social.services.subhandlers

import `in`.bravebex.social.model.ProfileItem

interface IAuthDataProvider {
    fun getToken(): String?
    fun getProfile(): ProfileItem?
}
