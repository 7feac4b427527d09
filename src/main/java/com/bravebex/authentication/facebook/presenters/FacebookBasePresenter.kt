/*
 * Drives the Facebook login dialog for subclasses, which override the onSuccess, onCancel, onError
 * and onRetryCancel hooks. On the first resume it opens the login once. The flag is saved to and
 * restored from the instance-state Bundle, so a recreated screen does not open it again.
 */
package com.bravebex.authentication.facebook.presenters

import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.bravebex.authentication.facebook.views.FacebookBaseView
import com.bravebex.common.utils.HLog
import com.bravebex.main.BaseMvpPresenter

open class FacebookBasePresenter<T : FacebookBaseView>: BaseMvpPresenter<T>() {

    var permissionsToAsk = listOf(
            "public_profile",
            "user_friends",
            "email"
    )

    private var shouldOpenFacebookLogin = true

    override fun onResume() {
        super.onResume()

        if (shouldOpenFacebookLogin) {
            // Cleared before opening so a later resume does not reopen the dialog.
            shouldOpenFacebookLogin = false
            showFacebookLogin()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("shouldOpenFacebookLogin", shouldOpenFacebookLogin)

        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle) {
        super.onViewStateRestored(savedInstanceState)

        // A Bundle without this key yields false, so the dialog is not reopened.
        shouldOpenFacebookLogin = savedInstanceState.getBoolean("shouldOpenFacebookLogin")
    }

    open fun onSuccess(token: String?) {

    }

    open fun onCancel() {

    }

    open fun onError(error: FacebookException?) {
        HLog.e("Facebook run into error = ${error?.message} with trace = ${error?.stackTrace}")
    }

    open fun onRetry() {
        showFacebookLogin()
    }

    open fun onRetryCancel() {

    }

    private fun showFacebookLogin() {
        // A current Facebook session is logged out first, so the new login starts without it.
        if (AccessToken.getCurrentAccessToken() != null) {
            view?.logoutFromFacebook()
        }

        // The default list has no publish_actions, so a read login is shown unless
        // permissionsToAsk is changed.
        if (permissionsToAsk.contains("publish_actions")) {
            view?.showFacebookPublishLogin(permissionsToAsk)
        } else {
            view?.showFacebookReadLogin(permissionsToAsk)
        }
    }
}
