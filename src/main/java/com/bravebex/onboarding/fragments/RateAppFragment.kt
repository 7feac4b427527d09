/*
 * Shows the rate-app step of onboarding, where only the skip button is wired in the layout.
 * RateAppPresenter drives everything else through the view methods: rating and comment dialogs, a
 * feedback toast, the store listing for this package, and moving to the next step.
 */
package com.bravebex.onboarding.fragments

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.dialogs.CommentDialogFragment
import com.bravebex.onboarding.dialogs.RateDialogFragment
import com.bravebex.onboarding.presenters.RateAppPresenter
import com.bravebex.onboarding.views.RateAppView
import `in`.bravebex.launcher.activities.LauncherActivity
import org.jetbrains.anko.browse
import org.jetbrains.anko.toast

class RateAppFragment : BaseMvpFragment<RateAppView, RateAppPresenter>(), RateAppView {

    override val baseView = this

    override val contentResId: Int
        get() = R.layout.fragment_rateapp

    override fun createPresenter() = RateAppPresenter()

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getView()!!.findViewById<Button>(R.id.startupSkipView)!!.apply {
            setOnClickListener {
                presenter.onSkipClick()
            }
        }
    }

    override fun showRateDialog() {
        val dialog = RateDialogFragment()
        // Shown with the fragmentManager that holds this fragment, not childFragmentManager; the
        // comment dialog below uses the same tag.
        dialog.show(fragmentManager, "rateapp")
    }

    override fun showCommentDialog() {
        val dialog = CommentDialogFragment()
        dialog.show(fragmentManager, "rateapp")
    }

    override fun showFeedbackReceived() {
        baseActivity.toast(R.string.rate_feedback_received)
    }

    override fun showGooglePlay() {
        // The market: link is tried first, and the https store page for the same package name is
        // the fallback in the catch block.
        try {
            baseActivity.browse("market://details?id=${context.packageName}", false)
        } catch (ex: ActivityNotFoundException) {
            baseActivity.browse("https://play.google.com/store/apps/details?id=${context.packageName}", false)
        }
    }

    override fun openNextFragment() {
        // Advances only when hosted by a LauncherActivity; in any other host nothing happens and
        // the activity stays open.
        baseActivity.let { if (it is LauncherActivity<*, *>) it.onNextFragment() }
    }

    companion object {
        fun newInstance(): RateAppFragment {
            return RateAppFragment()
        }
    }
}
