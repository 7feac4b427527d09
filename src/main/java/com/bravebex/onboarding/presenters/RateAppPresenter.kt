/*
 * Runs the rate-the-app onboarding step. The rate dialog reports a score; high scores go to the
 * store page and lower ones ask for a comment. On either path a feedback request carrying the
 * rating is posted before the next fragment opens.
 */
package com.bravebex.onboarding.presenters

import android.os.Bundle

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.events.RateAppEvent
import com.bravebex.onboarding.events.RateCommentEvent
import com.bravebex.onboarding.views.RateAppView

import `in`.bravebex.launcher.setProperty
import `in`.bravebex.social.events.SocialRequestEvent

import org.jetbrains.anko.bundleOf

class RateAppPresenter : BaseMvpPresenter<RateAppView>() {
    companion object {
        private const val EMPTY_RATE = -1
    }

    /**
     * A value of -1 means no score yet. The score survives recreation under the "rate" bundle key,
     * so a comment that arrives after a restart is sent with the right rating.
     */
    private var rate = EMPTY_RATE

    override fun attachView(v: RateAppView) {
        super.attachView(v)
        v.showRateDialog()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("rate", rate)
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle) {
        rate = savedInstanceState.getInt("rate", EMPTY_RATE)
        super.onViewStateRestored(savedInstanceState)
    }

    fun onSkipClick() {
        view?.openNextFragment()
    }

    fun onEventMainThread(event: RateCommentEvent) {
        val bundle = bundleOf("rating" to rate)
        if (event.message.isNotBlank()) {
            bundle.putString("message", event.message)
            view?.showFeedbackReceived()
        }
        context?.setProperty("isRateDialogProcessed", true)
        post(SocialRequestEvent(SocialRequestEvent.REQUEST_FEEDBACK, 0, bundle))
        view?.openNextFragment()
    }

    fun onEventMainThread(event: RateAppEvent) {
        rate = event.rate
        // Example: a rate of 4 or 5 opens the store, 0 to 3 asks for a comment, and -1 or below
        // moves on without posting anything.
        if (rate > 3) {
            context?.setProperty("isRateDialogProcessed", true)
            post(SocialRequestEvent(SocialRequestEvent.REQUEST_FEEDBACK, 0, bundleOf("rating" to rate)))
            view?.openNextFragment()
            view?.showGooglePlay()
        } else if (rate >= 0) {
            view?.showCommentDialog()
        } else {
            view?.openNextFragment()
        }
    }
}
