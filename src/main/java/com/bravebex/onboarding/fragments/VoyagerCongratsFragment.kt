package com.bravebex.onboarding.fragments

import android.os.Bundle
import android.view.View
import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.VoyagerCongratsPresenter
import com.bravebex.onboarding.views.VoyagerCongratsView
import `in`.bravebex.launcher.activities.LauncherActivity

/**
 * Voyager step shown once the user has become a Voyager; home moves on.
 */
class VoyagerCongratsFragment : BaseMvpFragment<VoyagerCongratsView, VoyagerCongratsPresenter>(), VoyagerCongratsView {
    override val baseView: VoyagerCongratsFragment = this
    override val contentResId: Int = R.layout.fragment_voyager_congrats_onboarding

    override fun createPresenter(): VoyagerCongratsPresenter = VoyagerCongratsPresenter()

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.homeButtonView)!!.setOnClickListener { presenter.onHomeButtonClick() }
    }

    override fun onNextFragment() {
        (baseActivity as? LauncherActivity<*, *>)?.onNextFragment()
    }

    companion object {
        fun newInstance(): VoyagerCongratsFragment = VoyagerCongratsFragment()
    }
}
