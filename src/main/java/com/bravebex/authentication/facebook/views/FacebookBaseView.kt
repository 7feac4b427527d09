/*
 * Contract a Facebook sign-in screen must meet: read and publish permission logins, retry prompts
 * and logout.
 */
package com.bravebex.authentication.facebook.views

import com.bravebex.main.BaseMvpView

interface FacebookBaseView : BaseMvpView {
    fun showFacebookReadLogin(permissions: List<String>)

    fun showFacebookPublishLogin(permissions: List<String>)

    fun showRetryWithError(error: String)

    fun showRetry()

    fun logoutFromFacebook()
}
