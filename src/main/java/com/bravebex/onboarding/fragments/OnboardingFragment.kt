/*
 * Hosts the onboarding pager. Pages come from OnboardingAdapter, and an indicator follows the
 * pager. The next and skip buttons report to OnboardingPresenter, which answers through
 * showNextPage or onNextFragment. Each next click passes the current index and the page count, so
 * the presenter decides whether to advance or finish. This fragment only moves the pager or hands
 * control to a LauncherActivity host.
 */
package com.bravebex.onboarding.fragments

import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.adapters.OnboardingAdapter
import com.bravebex.onboarding.presenters.OnboardingPresenter
import com.bravebex.onboarding.views.OnboardingView
import `in`.bravebex.launcher.activities.LauncherActivity
import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.fragment_onboarding.*

class OnboardingFragment : BaseMvpFragment<OnboardingView, OnboardingPresenter>(), OnboardingView {

    override val baseView: OnboardingFragment = this

    override val contentResId: Int = R.layout.fragment_onboarding

    // Built on first use in onViewCreated with childFragmentManager, so this fragment owns the
    // page fragments rather than the activity.
    private val adapter: OnboardingAdapter by lazy {
        OnboardingAdapter(childFragmentManager)
    }

    override fun createPresenter(): OnboardingPresenter = OnboardingPresenter()

    override fun showProgress() {
        //Do nothing
    }

    override fun hideProgress() {
        //Do nothing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onboardingViewPager.adapter = adapter
        // Keeps up to three pages on each side of the current one alive, so their views are not
        // rebuilt when the user swipes back.
        onboardingViewPager.offscreenPageLimit = 3
        indicatorView.apply {
            setViewPager(onboardingViewPager)
            // The integer resource is in dp and is scaled by screen density; for example, 4 at
            // density 2.0 gives an 8-pixel radius.
            radius = resources.getInteger(R.integer.base_onboarding_indicator_radius).toFloat() *
                    resources.displayMetrics.density
        }


        nextButtonView.setOnClickListener {
            presenter.onNextPage(
                    onboardingViewPager.currentItem,
                    adapter.count
            )
        }
        skipButtonView.setOnClickListener {
            presenter.onSkipButtonClick()
        }
    }

    override fun showNextPage() {
        // Moves forward by one page; the indicator follows because it is bound to the same pager.
        onboardingViewPager.currentItem += 1
    }

    override fun onNextFragment() {
        (baseActivity as? LauncherActivity<*, *>)?.onNextFragment()
    }

    companion object {

        fun newInstance(): OnboardingFragment = OnboardingFragment()
    }
}
