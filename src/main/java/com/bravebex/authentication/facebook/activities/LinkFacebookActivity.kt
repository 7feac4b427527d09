/*
 * Facebook screen for linking an account. It builds the linking presenter, reports the outcome to
 * its caller through a result code, and shows retry and error dialogs worded for linking. Retry
 * dialogs come from the base class. The three error cases share one title and differ only in
 * message, and confirming an error goes back to the presenter.
 */
package com.bravebex.authentication.facebook.activities

import com.bravebex.authentication.facebook.presenters.LinkFacebookPresenter
import com.bravebex.authentication.facebook.views.LinkFacebookView
import com.bravebex.facebookauthentication.R

import `in`.bravebex.launcher.dialogs.ErrorDialogFragment

class LinkFacebookActivity
    : FacebookBaseActivity<LinkFacebookView, LinkFacebookPresenter>(), LinkFacebookView, ErrorDialogFragment.ErrorListener {

    override val baseView: LinkFacebookActivity = this

    override fun createPresenter(): LinkFacebookPresenter {
        return LinkFacebookPresenter()
    }

    // The result is set before finish so the calling screen receives it.
    override fun finishActivityWithResultCode(resultCode: Int) {
        setResult(resultCode)
        finish()
    }

    override fun showRetry() {
        val title = getString(R.string.facebook_error_on_linking_dialog_title)
        val message = getString(R.string.facebook_generic_error_on_linking)
        showRetryDialog(title, message)
    }

    override fun showRetryWithError(error: String) {
        val title = getString(R.string.facebook_error_on_linking_dialog_title)
        // The error text fills the placeholder in the format template.
        val message = String.format(getString(R.string.facebook_generic_error_on_linking_with_error), error)
        showRetryDialog(title, message)
    }

    override fun showErrorAlreadyLinked() {
        showError(R.string.facebook_this_user_is_already_linked_error_on_linking)
    }

    override fun showErrorGeneral() {
        showError(R.string.facebook_generic_error_on_linking)
    }

    override fun showErrorUsedByAnother() {
        showError(R.string.facebook_another_account_already_linked_error_on_linking)
    }

    override fun onErrorPositiveClick() {
        presenter.onErrorLinkingPositiveClick()
    }

    // Error dialogs use the fixed tag ERROR_DIALOG.
    private fun showError(messageId: Int) {
        ErrorDialogFragment.newInstance(R.string.facebook_error_on_linking_dialog_title, messageId)
            .show(supportFragmentManager, "ERROR_DIALOG")
    }
}
