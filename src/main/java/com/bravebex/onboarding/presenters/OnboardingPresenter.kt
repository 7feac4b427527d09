/*
 * Pages through a multi-page onboarding screen and marks it as shown on start. It hands off to the
 * next fragment after the last page or on skip.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.views.OnboardingView
import `in`.bravebex.launcher.setProperty

class OnboardingPresenter : BaseMvpPresenter<OnboardingView>() {

    override fun onStart() {
        super.onStart()
        context?.setProperty("MULTISCREEN_ONBOARDIND_SHOWN", true)
    }

    fun onSkipButtonClick() {
        view?.onNextFragment()
    }

    /**
     * page is zero-based. With max 3, pages 0 and 1 advance, and page 2 moves on to the next
     * fragment.
     */
    fun onNextPage(page: Int, max: Int) {
        if (page + 1 < max) {
            view?.showNextPage()
        } else {
            view?.onNextFragment()
        }
    }
}
