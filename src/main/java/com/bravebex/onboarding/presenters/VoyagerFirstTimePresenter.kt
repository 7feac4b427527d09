/*
 * First-time step whose next button turns on once the referral link is shared, either now or
 * earlier as recorded in LINK_SHARED. Skip and next both move on.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.onboarding.views.VoyagerFirstTimeView

import `in`.bravebex.launcher.getProperty
import `in`.bravebex.launcher.setProperty
import `in`.bravebex.launcher.utils.Utils

class VoyagerFirstTimePresenter : VoyagerPresenter<VoyagerFirstTimeView>() {

    override fun onStart() {
        super.onStart()
        // A user who already shared the link may go on at once.
        if (context?.getProperty("LINK_SHARED", false) == true) {
            view?.setNextButtonEnabled()
        }
    }

    fun onSkipClick() {
        view?.onNextFragment()
    }

    fun onNextClick() {
        view?.onNextFragment()
    }

    fun onShareClick() {
        if (url.isNotEmpty()) {
            context?.let { context ->
                Utils.shareLink(
                        context,
                        url
                )
            }
            context?.setProperty("LINK_SHARED", true)

            // Enabled right away after sharing; the stored flag keeps it enabled on the next
            // onStart.
            view?.setNextButtonEnabled()
        }
    }
}
