/*
 * Routes the QR tutorial's buttons to the view: skip and close both go back, and the tell-me-how
 * button opens the controller page.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.views.QrTutorialView

class QrTutorialPresenter: BaseMvpPresenter<QrTutorialView>() {
    fun onSkipClick() {
        view?.onBack()
    }

    fun onCloseClick() {
        view?.onBack()
    }

    fun onTellMeHowButtonClick() {
        view?.showControllerPage()
    }
}
