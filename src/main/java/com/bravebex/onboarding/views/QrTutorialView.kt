/*
 * Extends BaseMvpView with back navigation and showing the controller page.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface QrTutorialView: BaseMvpView {
    fun onBack()
    fun showControllerPage()
}
