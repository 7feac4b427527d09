/*
 * Extends BaseMvpView with navigation to the forum, settings, QR tutorial, VR, back and mobile
 * fragments.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface OrientationView: BaseMvpView {

    fun showForum()
    fun openSettings()
    fun showQRTutorial()
    fun openVr()
    fun onBack()

    fun startMobileFragments()
}
