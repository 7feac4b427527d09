/*
 * Extends BaseMvpView with back navigation, a flat home view and a shortcut dialog.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface FlatAdviseView: BaseMvpView {
    fun onBack()
    fun showFlatHome()
    fun showShortcutDialog()
}
