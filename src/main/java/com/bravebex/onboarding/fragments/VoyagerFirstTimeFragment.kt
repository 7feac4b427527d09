package com.bravebex.onboarding.fragments

import android.os.Bundle
import android.view.View
import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.VoyagerFirstTimePresenter
import com.bravebex.onboarding.views.VoyagerFirstTimeView
import `in`.bravebex.launcher.activities.LauncherActivity

/**
 * Voyager step for new users: next stays off until the link was shared; skip moves on.
 */
class VoyagerFirstTimeFragment : BaseMvpFragment<VoyagerFirstTimeView, VoyagerFirstTimePresenter>(), VoyagerFirstTimeView {
    override val baseView: VoyagerFirstTimeFragment = this
    override val contentResId: Int = R.layout.fragment_voyager_first_time_onboarding

    override fun createPresenter(): VoyagerFirstTimePresenter = VoyagerFirstTimePresenter()

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.shareButtonView)!!.setOnClickListener { presenter.onShareClick() }
        view.findViewById<View>(R.id.nextButtonView)!!.setOnClickListener { presenter.onNextClick() }
        view.findViewById<View>(R.id.skipButtonView)!!.setOnClickListener { presenter.onSkipClick() }
    }

    override fun setNextButtonEnabled() {
        view?.findViewById<View>(R.id.nextButtonView)?.isEnabled = true
    }

    override fun onNextFragment() {
        (baseActivity as? LauncherActivity<*, *>)?.onNextFragment()
    }

    companion object {
        fun newInstance(): VoyagerFirstTimeFragment = VoyagerFirstTimeFragment()
    }
}
