package com.bravebex.onboarding.presenters

import android.content.Context

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.main.BaseMvpView

import `in`.bravebex.launcher.events.ReferralUrlReadyEvent
import `in`.bravebex.launcher.setProperty
import `in`.bravebex.social.events.AuthenticatedEvent

open class VoyagerPresenter<T : BaseMvpView> : BaseMvpPresenter<T>() {

    /**
     * Stays empty until a ReferralUrlReadyEvent is present at onCreate or arrives while the screen
     * shows (the link is fetched after sign-in); subclasses skip sharing while it is empty.
     */
    protected var url = ""

    override fun onCreate(context: Context) {
        super.onCreate(context)
        hasStickyEvents = true

        getStickyEvent(ReferralUrlReadyEvent::class.java)?.let {
            url = it.url
        }

        getStickyEvent(AuthenticatedEvent::class.java)?.let { event ->
            val profile = event.profile
            // A user with at least one referral counts as having shared; the flag is set here but
            // never cleared.
            if (profile != null && profile.referralsCount > 0) {
                context.setProperty("LINK_SHARED", true)
            }
        }
    }

    fun onEventMainThread(event: ReferralUrlReadyEvent) {
        url = event.url
    }
}
