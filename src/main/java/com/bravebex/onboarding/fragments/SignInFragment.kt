package com.bravebex.onboarding.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.common.framework.Utilities
import com.bravebex.infrastructure.IAuthTransitions
import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.setVisible
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.SignInPresenter
import com.bravebex.onboarding.views.SignInView
import `in`.bravebex.launcher.activities.LauncherActivity
import `in`.bravebex.launcher.dialogs.RetryDialog
import io.michaelrocks.lightsaber.getInstance
import org.jetbrains.anko.browse
import org.jetbrains.anko.bundleOf

/**
 * Onboarding sign-in step: Facebook, phone number (shown only where the config allows it) or a
 * guest account made by the Bravebex backend. The presenter comes from the injector.
 */
class SignInFragment : BaseMvpFragment<SignInView, SignInPresenter>(), SignInView {
    override val baseView: SignInFragment = this
    override val contentResId: Int = R.layout.fragment_signin_onboarding

    private val authTransitions: IAuthTransitions by lazy { appInjector.getInstance(IAuthTransitions::class) }

    override fun createPresenter(): SignInPresenter = appInjector.getInstance(SignInPresenter::class)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.logoView)!!.setImageResource(arguments?.getInt(LOGO_KEY) ?: R.mipmap.logo_bravebex)
        view.findViewById<View>(R.id.signInButtonView)!!.setOnClickListener { presenter.onSignInButtonClick() }
        view.findViewById<View>(R.id.phoneNumberButtonView)!!.setOnClickListener { presenter.onPhoneNumberButtonClick() }
        view.findViewById<View>(R.id.skipButtonView)!!.setOnClickListener { presenter.onSkipButtonClick() }
        view.findViewById<TextView>(R.id.policyButtonView)!!.apply {
            text = Utilities.fromHtmlToSpanned(getString(R.string.permissions_policy))
            setOnClickListener { presenter.onPolicyButtonClick() }
        }
        view.findViewById<TextView>(R.id.usageButtonView)!!.apply {
            text = Utilities.fromHtmlToSpanned(getString(R.string.usage_policy))
            setOnClickListener { presenter.onTermsButtonClick() }
        }
    }

    override fun showProgress() {
        view?.findViewById<View>(R.id.progressLayout)?.setVisible(true)
        view?.findViewById<View>(R.id.signinLayout)?.setVisible(false)
    }

    override fun hideProgress() {
        view?.findViewById<View>(R.id.progressLayout)?.setVisible(false)
        view?.findViewById<View>(R.id.signinLayout)?.setVisible(true)
    }

    override fun onBack() {
        baseActivity.onBackPressed()
    }

    override fun openNextFragment() {
        (baseActivity as? LauncherActivity<*, *>)?.onNextFragment()
    }

    override fun openFirebaseLogin() {
        authTransitions.openFirebaseAuth(baseActivity)
    }

    override fun setFirebaseLoginButtonVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.phoneNumberButtonView)?.setVisible(visible)
    }

    override fun openFacebookLogin() {
        authTransitions.openFacebookAuth(baseActivity)
    }

    override fun showTemporaryError() {
        showRetryDialog(R.string.signin_temporary_error_onboarding)
    }

    override fun showPermanentError() {
        showRetryDialog(R.string.signin_permanent_error_onboarding)
    }

    override fun showTerms() {
        baseActivity.browse("http://launcher.example/terms-condition.html", false)
    }

    override fun showPolicy() {
        baseActivity.browse("http://launcher.example/privacy-policy.html", false)
    }

    /**
     * RetryDialog answers this fragment through onActivityResult: OK retries, cancel goes back.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_RETRY) {
            if (resultCode == Activity.RESULT_OK) presenter.onRetryClick() else presenter.onRetryCancelClick()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun showRetryDialog(messageId: Int) {
        hideProgress()
        RetryDialog.newInstance(getString(R.string.signin_error_title_onboarding), getString(messageId)).also {
            it.setTargetFragment(this, REQUEST_CODE_RETRY)
            it.show(fragmentManager, RETRY_DIALOG_TAG)
        }
    }

    companion object {
        private const val LOGO_KEY = "logo"
        private const val REQUEST_CODE_RETRY = 7301
        const val RETRY_DIALOG_TAG = "signin_retry"

        fun newInstance(@DrawableRes logo: Int): SignInFragment =
                SignInFragment().apply { arguments = bundleOf(LOGO_KEY to logo) }
    }
}
