/*
 * Operations a name-entry screen exposes: error display, hint marking, confirm-button state,
 * closing.
 */
package `in`.bravebex.launcher.views

import com.bravebex.main.BaseMvpView

interface BaseEnterNameView : BaseMvpView {
    fun showError(message: String)

    fun hideError()

    fun setSymbolsRestrictedHintMarked(isEnable: Boolean)

    fun setConfirmationButtonEnable(isEnable: Boolean)

    fun finishActivity()
}
