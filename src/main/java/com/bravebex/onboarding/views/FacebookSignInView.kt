/*
 * Extends BaseMvpView with a single onBack callback for implementing screens.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface FacebookSignInView: BaseMvpView {
    fun onBack()
}
