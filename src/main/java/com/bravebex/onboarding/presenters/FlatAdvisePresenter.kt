/*
 * Backs a screen that offers flat mode. If the user already picked it before, the screen closes as
 * soon as it attaches. Picking flat logs an event, adds a mobile shortcut, records the choice and
 * opens flat home. Picking VR just closes the screen.
 */
package com.bravebex.onboarding.presenters

import com.bravebex.events.ActionTrackerEvent
import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.views.FlatAdviseView
import `in`.bravebex.launcher.getProperty
import `in`.bravebex.launcher.setProperty
import `in`.bravebex.launcher.utils.ShortcutUtils

class FlatAdvisePresenter : BaseMvpPresenter<FlatAdviseView>() {

    override fun attachView(v: FlatAdviseView) {
        super.attachView(v)
        val ctx = context
        ctx?.let {
            // onFlatClick sets mobilePopupNever, so after one flat choice this screen closes
            // itself on every later attach.
            if (ctx.getProperty("mobilePopupNever", false)) {
                view?.onBack()
            }
        }
    }

    fun onFlatClick() {
        post(ActionTrackerEvent("open_flat_from_onboarding"))
        addMobileShortcut()
        context?.setProperty("mobilePopupNever", true)
        view?.showFlatHome()
    }

    fun onVrClick() {
        view?.onBack()
    }

    private fun addMobileShortcut() {
        context?.let {
            if (ShortcutUtils.isNeedCreateShortcut(it, ShortcutUtils.SHORTCUT_MOBILE_TYPE)) {
                // When ShortcutUtils reports that a dialog is needed, the view shows it instead of
                // the icon being added here.
                if (ShortcutUtils.isNeedShortcutDialog()) {
                    view?.showShortcutDialog()
                } else {
                    ShortcutUtils.addMobileIcon(it)
                }
            }
        }
    }
}
