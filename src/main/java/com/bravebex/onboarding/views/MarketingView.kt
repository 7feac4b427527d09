/*
 * Extends BaseMvpView with back navigation and loading a given URL string.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface MarketingView: BaseMvpView {
    fun onBack()
    fun loadUrl(url: String)
}
