/*
 * Watches pages loaded during a web sign-in. Once the auth result URL returns with a success or
 * error parameter, it stores any returned access token and closes the view.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.common.framework.Utilities
import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.views.FacebookSignInView
import `in`.bravebex.launcher.AccessTokenPreference
import `in`.bravebex.social.data.SocialConstants

class FacebookSignInPresenter : BaseMvpPresenter<FacebookSignInView>() {

    fun onPageLoaded(url: String) {
        var url = url
        val redirectUrl = SocialConstants.getAuthResultUrl()
        if (url.startsWith(redirectUrl)) {
            // Cuts off everything after the last '#', so only the part before the fragment is
            // parsed for parameters.
            val hashIndex = url.lastIndexOf('#')
            if (hashIndex > 0) {
                url = url.substring(0, hashIndex)
            }
            val values = Utilities.getQueryParameters(url)
            // Pages with neither key are ignored, so sign-in keeps going. An error closes the view
            // without saving a token.
            if (values.containsKey("success") || values.containsKey("error")) {
                values["success"]?.let { accessToken ->
                    context?.let { AccessTokenPreference.setBraveBexAccessToken(it, accessToken) }
                }
                view?.onBack()
            }
        }
    }
}
