/*
 * Links a Facebook account through the social linking flow. A token from the login dialog is
 * posted as a UserAuthenticatedRequestEvent. The AddingProviderResponseEvent that comes back on
 * the main thread either finishes the activity with LINK_SUCCESS or shows an error dialog.
 * Cancelling the login finishes with LINK_CANCEL, and giving up after an error finishes with
 * LINK_ERROR.
 */
package com.bravebex.authentication.facebook.presenters

import com.facebook.FacebookException
import com.bravebex.authentication.facebook.views.LinkFacebookView
import com.bravebex.infrastructure.events.IResponseEvent
import com.bravebex.social.SocialLinkingConstants
import com.bravebex.social.services.data.UserAuthenticatedData
import com.bravebex.social.services.events.AddingProviderResponseEvent
import com.bravebex.social.services.events.UserAuthenticatedRequestEvent

class LinkFacebookPresenter() : FacebookBasePresenter<LinkFacebookView>() {

    override fun onSuccess(token: String?) {
        // A null token is ignored, so no request is posted and no progress is shown.
        if (token != null) {
            post(UserAuthenticatedRequestEvent(
                    UserAuthenticatedData("facebook", token)))

            view?.showProgress()
        }
    }

    override fun onCancel() {
        view?.finishActivityWithResultCode(SocialLinkingConstants.LINK_CANCEL)
    }

    override fun onError(error: FacebookException?) {
        super.onError(error)

        if (error != null) {
            // With an error, its localized message goes into the retry prompt; a null error gets
            // the plain retry prompt.
            view?.showRetryWithError(error.localizedMessage) ?: view?.showRetry()
        } else {
            view?.showRetry()
        }
    }

    override fun onRetryCancel() {
        view?.finishActivityWithResultCode(SocialLinkingConstants.LINK_ERROR)
    }

    fun onErrorLinkingPositiveClick() {
        view?.finishActivityWithResultCode(SocialLinkingConstants.LINK_ERROR)
    }

    fun onEventMainThread(event: AddingProviderResponseEvent) {
        when (event.status) {
            IResponseEvent.SUCCESS -> {
                view?.finishActivityWithResultCode(SocialLinkingConstants.LINK_SUCCESS)
            }
            IResponseEvent.PERMANENT_ERROR -> {
                // Only these two server codes get their own dialog, and any other permanent error
                // code falls back to the general error.
                when (event.code) {
                    "providers/another-account-already-linked" -> view?.showErrorAlreadyLinked()
                    "providers/account-used-by-another-user" -> view?.showErrorUsedByAnother()
                    else -> view?.showErrorGeneral()
                }
            }
            IResponseEvent.TEMPORARY_ERROR -> {
                view?.showErrorGeneral()
            }
        }
    }
}
