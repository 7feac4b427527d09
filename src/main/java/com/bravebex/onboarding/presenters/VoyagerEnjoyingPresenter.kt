/*
 * Runs the "enjoying" step, which shows the signed-in profile and offers to share the referral
 * link. Each onCreate adds one to the stored VOYAGER_ENJOYING_COUNT. A share sets LINK_SHARED,
 * which the first-time step reads to enable its next button.
 */
package com.bravebex.onboarding.presenters

import android.content.Context

import com.bravebex.onboarding.views.VoyagerEnjoyingView

import `in`.bravebex.launcher.getProperty
import `in`.bravebex.launcher.setProperty
import `in`.bravebex.launcher.utils.Utils
import `in`.bravebex.social.events.AuthenticatedEvent

class VoyagerEnjoyingPresenter : VoyagerPresenter<VoyagerEnjoyingView>() {

    override fun onCreate(context: Context) {
        super.onCreate(context)

        // A missing count defaults to 0, so the first creation stores 1 and the second stores 2.
        val enjoyingCount =
                context.getProperty("VOYAGER_ENJOYING_COUNT", 0) + 1

        context.setProperty("VOYAGER_ENJOYING_COUNT", enjoyingCount)
    }

    override fun onStart() {
        super.onStart()

        // Reads the profile from the sticky AuthenticatedEvent; nothing is set when there is no
        // event or its profile is null.
        getStickyEvent(AuthenticatedEvent::class.java)?.profile?.let { profile ->
            view?.setProfile(profile)
        }
    }

    fun onLaterClick() {
        view?.onNextFragment()
    }

    fun onShareClick() {
        // An empty url means no referral link has arrived yet, so the click does nothing.
        if (url.isNotEmpty()) {
            context?.let { context ->
                Utils.shareLink(
                        context,
                        url
                )
            }
            context?.setProperty("LINK_SHARED", true)
        }
    }
}
