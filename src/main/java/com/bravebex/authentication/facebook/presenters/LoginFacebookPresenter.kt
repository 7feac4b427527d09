/*
 * Runs the Facebook sign-in screen. A token from the login dialog becomes a
 * LoginFacebookRequestEvent for FacebookLoginHandler, and the matching response stores the
 * returned bravebex token before the activity is closed.
 */
package com.bravebex.authentication.facebook.presenters

import com.facebook.FacebookException
import com.bravebex.authentication.facebook.handlers.LoginFacebookRequestEvent
import com.bravebex.authentication.facebook.handlers.LoginFacebookResponseEvent
import com.bravebex.authentication.facebook.views.LoginFacebookView
import `in`.bravebex.launcher.AccessTokenPreference

class LoginFacebookPresenter() : FacebookBasePresenter<LoginFacebookView>() {

    override fun onSuccess(token: String?) {
        if (token != null) {
            post(LoginFacebookRequestEvent(0,token))
            view?.showProgress()
        }
    }

    override fun onCancel() {
        view?.finishActivity()
    }

    override fun onError(error: FacebookException?) {
        super.onError(error)

        if (error != null) {
            view?.showRetryWithError(error.localizedMessage) ?: view?.showRetry()
        } else {
            view?.showRetry()
        }
    }

    override fun onRetryCancel() {
        view?.finishActivity()
    }

    fun onEventMainThread(event: LoginFacebookResponseEvent) {
        // The token is null unless the status was SUCCESS, so only a successful login is stored.
        // Storage is skipped without a context, and the activity finishes whatever the status.
        event.bravebexToken?.let { token ->
            context?.let {
                AccessTokenPreference.setBraveBexAccessToken(it, token)
            }
        }
        view?.finishActivity()
    }
}
