/*
 * Presenter for a single onboarding page that adds no behaviour of its own to BaseMvpPresenter.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.main.BaseMvpView

class OnboardingPagePresenter : BaseMvpPresenter<BaseMvpView>()
