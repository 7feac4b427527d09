/*
 * Congratulations step: the home button moves on, and destroying the presenter sets
 * OPEN_VOYAGER_CONGRATS to false before base cleanup.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.onboarding.views.VoyagerCongratsView

import `in`.bravebex.launcher.setProperty

class VoyagerCongratsPresenter : VoyagerPresenter<VoyagerCongratsView>() {

    override fun onDestroy() {
        context?.setProperty("OPEN_VOYAGER_CONGRATS", false)

        super.onDestroy()
    }

    fun onHomeButtonClick() {
        view?.onNextFragment()
    }
}
