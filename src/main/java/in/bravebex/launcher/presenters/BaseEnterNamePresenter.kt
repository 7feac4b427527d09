/*
 * Base presenter for name entry that validates the typed name and reacts to authentication events.
 * On each edit it clears the error and marks the restricted-symbols hint when any listed character
 * appears. It enables confirmation only for a non-empty name free of those characters. Subclasses
 * can override onOkButtonClick and onGettingProfile, which do nothing here.
 */
package `in`.bravebex.launcher.presenters

import com.bravebex.main.BaseMvpPresenter
import `in`.bravebex.launcher.views.BaseEnterNameView
import `in`.bravebex.social.events.AuthenticatedEvent
import `in`.bravebex.social.events.SocialBaseEvent

open class BaseEnterNamePresenter<T : BaseEnterNameView> : BaseMvpPresenter<T>() {

    open fun onOkButtonClick(name: String) {
    }

    fun onNameChangedBefore() {
        view?.hideError()
    }

    fun onNameChanged(name: String) {
        view?.setSymbolsRestrictedHintMarked(hasSymbols(name))
    }

    fun onNameChangedAfter(name: String) {
        view?.setConfirmationButtonEnable(name.isNotEmpty() && !hasSymbols(name))
    }

    fun onEventMainThread(event: AuthenticatedEvent) {
        when (event.status) {
            SocialBaseEvent.STATUS_LOADING -> view?.showProgress()
            SocialBaseEvent.STATUS_LOADED -> onGettingProfile()
            SocialBaseEvent.STATUS_FAILED, SocialBaseEvent.STATUS_NOT_AUTHORIZED -> view?.hideProgress()
            else -> {
            }
        }
    }

    protected open fun onGettingProfile() {

    }

    /**
     * Checks each character against the fixed set and returns at the first match: "ab@c" returns
     * true at '@', while "abc" returns false.
     */
    private fun hasSymbols(text: String) : Boolean {
        for (i in 0 until text.length) {
            if ("!@#\$%^&*()+={}[]\\|<>?/:\"';…".contains(text[i])) {
                return true
            }
        }
        return false
    }
}
