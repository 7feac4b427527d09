/*
 * Loads a fixed popup page on start and closes the view when the user proceeds or that page fails
 * to load.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.views.MarketingView

class MarketingPresenter : BaseMvpPresenter<MarketingView>() {

    private val url = "http://vendor.example/popup/"

    override fun onStart() {
        super.onStart()
        view?.loadUrl(url)
    }

    /**
     * Errors for any other URL leave the view open.
     */
    fun onError(url: String) {
        if (url == this.url) {
            view?.onBack()
        }
    }

    fun onProceedButtonClick() {
        view?.onBack()
    }
}
