/*
 * Handles an install prompt. Install opens the store page for packageForInstall, and proceed moves
 * on.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.views.InstallView

class InstallPresenter : BaseMvpPresenter<InstallView>() {

    /**
     * Must be set before an install click, because the click does nothing while this is null.
     */
    var packageForInstall: String? = null

    fun onProceedButtonClick() {
        view?.onNext()
    }

    fun onInstallButtonClick() {
        packageForInstall?.let {
            view?.showGooglePlay(it)
        }
    }
}
