/*
 * Extends BaseMvpView with an onNext step and opening Google Play for a package.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface InstallView : BaseMvpView {
    fun onNext()
    fun showGooglePlay(appPackage: String)
}
