package com.bravebex.onboarding.presenters

import com.bravebex.onboarding.views.VoyagerFirstTimeView

import `in`.bravebex.launcher.setProperty
import `in`.bravebex.launcher.utils.Utils

class VoyagerFirstTimePresenter : VoyagerPresenter<VoyagerFirstTimeView>() {

    fun onSkipClick() {
        view?.onNextFragment()
    }

    fun onNextClick() {
        view?.onNextFragment()
    }

    fun onShareClick() {
        // With an empty url the click does nothing and the next button is not enabled.
        if (url.isNotEmpty()) {
            context?.let {
                val context = it
                Utils.shareLink(
                        context,
                        url
                )
            }
            context?.setProperty("LINK_SHARED", true)

            // This is the only place here that enables the next button.
            view?.setNextButtonEnabled()
        }
    }
}
