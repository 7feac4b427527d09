/*
 * Extends BaseMvpView with callbacks to move to the next fragment or page.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface OnboardingView: BaseMvpView {
    fun onNextFragment()
    fun showNextPage()
}
