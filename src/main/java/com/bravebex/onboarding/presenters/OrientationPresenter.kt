/*
 * Backs a screen that asks the user to turn the device. On every resume it checks orientation and
 * opens VR once the device is not in portrait. The other handlers pass button presses straight to
 * the view, and the controller checkbox is saved as a property.
 */
package com.bravebex.onboarding.presenters

import android.content.res.Configuration
import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.views.OrientationView
import `in`.bravebex.launcher.setProperty

class OrientationPresenter : BaseMvpPresenter<OrientationView>() {

    override fun onResume() {
        super.onResume()
        checkOrientation()
    }

    fun onSkipClick() {
        view?.openVr()
    }

    fun onMobileClick() {
        view?.startMobileFragments()
    }

    fun onBackClick() {
        view?.onBack()
    }

    fun onForumButtonClick() {
        view?.showForum()
    }

    fun onSettingsButtonClick() {
        view?.openSettings()
    }

    fun onUsingControllerClick() {
        view?.showQRTutorial()
    }

    fun onUsingControllerCheckboxClick(enabled: Boolean) {
        context?.setProperty("PREFERENCE_QR_CONTROLLERS", enabled)
    }

    /**
     * Any orientation other than portrait, including undefined, counts as turned and opens VR.
     * Without a context the check is skipped.
     */
    fun checkOrientation() {
        context?.let {
            if (it.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
                view?.openVr()
            }
        }
    }
}
