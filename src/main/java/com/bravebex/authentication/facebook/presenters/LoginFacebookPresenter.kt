package com.bravebex.authentication.facebook.presenters

import com.facebook.FacebookException
import com.bravebex.authentication.facebook.handlers.LoginFacebookRequestEvent
import com.bravebex.authentication.facebook.handlers.LoginFacebookResponseEvent
import com.bravebex.authentication.facebook.views.LoginFacebookView
import `in`.bravebex.launcher.AccessTokenPreference

class LoginFacebookPresenter() : FacebookBasePresenter<LoginFacebookView>() {

    override fun onSuccess(token: String?) {
        if (token != null) {
            // The request id is always 0. The response handler does not match ids.
            post(LoginFacebookRequestEvent(0,token))
            getView()?.showProgress()
        }
    }

    override fun onCancel() {
        getView()?.finishActivity()
    }

    override fun onError(error: FacebookException?) {
        super.onError(error)

        if (error != null) {
            getView()?.showRetryWithError(error.localizedMessage) ?: getView()?.showRetry()
        } else {
            getView()?.showRetry()
        }
    }

    override fun onRetryCancel() {
        getView()?.finishActivity()
    }

    /**
     * Every response closes the activity, even an error, without offering a retry. The token is
     * stored only when present and a context exists.
     */
    fun onEventMainThread(event: LoginFacebookResponseEvent) {
        event.bravebexToken?.let { token ->
            getContext()?.let {
                AccessTokenPreference.setBraveBexAccessToken(it, token)
            }
        }
        getView()?.finishActivity()
    }
}
