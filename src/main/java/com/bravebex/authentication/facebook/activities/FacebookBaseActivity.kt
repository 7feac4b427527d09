/*
 * Base screen for Facebook sign-in flows. It hands the requested permissions to its presenter,
 * starts read or publish logins through the SDK's LoginManager, and passes success, cancel and
 * error outcomes back to the presenter. Login results travel from onActivityResult into
 * callbackManager, which triggers the callback registered in onCreate. The presenter drives
 * progress display and the retry dialog, and retry choices go back to the presenter.
 */
package com.bravebex.authentication.facebook.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.bravebex.authentication.facebook.presenters.FacebookBasePresenter
import com.bravebex.authentication.facebook.views.FacebookBaseView
import com.bravebex.facebookauthentication.R
import com.bravebex.main.BaseMvpActivity
import com.bravebex.main.setVisible

import `in`.bravebex.launcher.dialogs.RetryDialog

abstract class FacebookBaseActivity<T : FacebookBaseView, K : FacebookBasePresenter<T>>
    : BaseMvpActivity<T, K>(), FacebookBaseView, RetryDialog.RetryListener {

    override val layoutId = R.layout.activity_facebook_base
    private val loginManager: LoginManager by lazy { LoginManager.getInstance() }
    private val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    /**
     * The return type Nothing? allows only null, so this screen supplies no fragment.
     */
    override fun createFragment(): Nothing? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // An optional "permissions" string-list extra is set on the presenter before
        // super.onCreate runs; without it, the presenter keeps its own value.
        intent?.let {
            it.getStringArrayListExtra("permissions")?.let {
                presenter.permissionsToAsk = it
            }
        }
        super.onCreate(savedInstanceState)
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult?) {
                // Passes the token string, or null when the result or its access token is missing.
                presenter.onSuccess(result?.accessToken?.token)
            }

            override fun onCancel() {
                presenter.onCancel()
            }

            override fun onError(error: FacebookException?) {
                presenter.onError(error)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The LoginManager callback fires only through this forwarding; without it, the login
        // outcome never reaches the presenter.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun showProgress() {
        findViewById<ProgressBar>(R.id.progressBar).setVisible(true)
    }

    override fun hideProgress() {
        findViewById<ProgressBar>(R.id.progressBar).setVisible(false)
    }

    override fun showFacebookPublishLogin(permissions: List<String>) {
        loginManager.logInWithPublishPermissions(this, permissions)
    }

    override fun showFacebookReadLogin(permissions: List<String>) {
        loginManager.logInWithReadPermissions(this, permissions)
    }

    override fun logoutFromFacebook() {
        loginManager.logOut()
    }

    override fun onRetryClick() {
        presenter.onRetry()
    }

    override fun onRetryCancelClick() {
        presenter.onRetryCancel()
    }

    /**
     * Shown under the fixed tag TRY_AGAIN_DIALOG in the support fragment manager.
     */
    protected fun showRetryDialog(title: String, message: String) {
        RetryDialog.newInstance(title, message).show(supportFragmentManager, "TRY_AGAIN_DIALOG")
    }
}
