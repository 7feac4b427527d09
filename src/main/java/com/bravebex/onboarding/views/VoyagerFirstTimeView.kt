/*
 * Extends BaseMvpView with enabling the next button and moving to the next fragment.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface VoyagerFirstTimeView: BaseMvpView {

    fun setNextButtonEnabled()
    fun onNextFragment()
}
