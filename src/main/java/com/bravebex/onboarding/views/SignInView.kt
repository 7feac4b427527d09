/*
 * Extends BaseMvpView with back and next navigation, the Firebase and Facebook login entry points,
 * control over the Firebase button's visibility, temporary and permanent error displays, and the
 * terms and policy screens.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface SignInView: BaseMvpView {
    fun onBack()
    fun openNextFragment()
    fun openFirebaseLogin()
    fun setFirebaseLoginButtonVisible(visible: Boolean)
    fun openFacebookLogin()
    fun showTemporaryError()
    fun showPermanentError()
    fun showTerms()
    fun showPolicy()
}
