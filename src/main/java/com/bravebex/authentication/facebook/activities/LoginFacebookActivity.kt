/*
 * Facebook screen for signing in. It supplies the login presenter and retry dialog texts worded
 * for login, and closes itself when told to, without setting a result code.
 */
package com.bravebex.authentication.facebook.activities

import com.bravebex.authentication.facebook.presenters.LoginFacebookPresenter
import com.bravebex.authentication.facebook.views.LoginFacebookView
import com.bravebex.facebookauthentication.R

class LoginFacebookActivity
    : FacebookBaseActivity<LoginFacebookView, LoginFacebookPresenter>(), LoginFacebookView {

    override val baseView: LoginFacebookActivity = this

    override fun createPresenter(): LoginFacebookPresenter {
        return LoginFacebookPresenter()
    }

    override fun finishActivity() {
        finish()
    }

    override fun showRetry() {
        val title = getString(R.string.facebook_errordialog_title)
        val message = getString(R.string.facebook_errordialog_text)
        showRetryDialog(title, message)
    }

    // The error text is placed into the format template, while showRetry uses the plain text
    // instead.
    override fun showRetryWithError(error: String) {
        val title = getString(R.string.facebook_errordialog_title)
        val message = String.format(getString(R.string.facebook_errordialog_text_with_error), error)
        showRetryDialog(title, message)
    }
}
