package com.bravebex.onboarding.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.VoyagerEnjoyingPresenter
import com.bravebex.onboarding.views.VoyagerEnjoyingView
import `in`.bravebex.launcher.activities.LauncherActivity
import `in`.bravebex.social.model.ProfileItem

/**
 * Voyager step that asks a signed-in user to share the referral link; later moves on.
 */
class VoyagerEnjoyingFragment : BaseMvpFragment<VoyagerEnjoyingView, VoyagerEnjoyingPresenter>(), VoyagerEnjoyingView {
    override val baseView: VoyagerEnjoyingFragment = this
    override val contentResId: Int = R.layout.fragment_voyager_enjoying_onboarding

    override fun createPresenter(): VoyagerEnjoyingPresenter = VoyagerEnjoyingPresenter()

    override fun showProgress() {}

    override fun hideProgress() {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.shareButtonView)!!.setOnClickListener { presenter.onShareClick() }
        view.findViewById<View>(R.id.laterButtonView)!!.setOnClickListener { presenter.onLaterClick() }
    }

    override fun setProfile(profile: ProfileItem) {
        view?.findViewById<TextView>(R.id.profileNameView)?.text =
                listOfNotNull(profile.firstName, profile.lastName).joinToString(" ")
    }

    override fun onNextFragment() {
        (baseActivity as? LauncherActivity<*, *>)?.onNextFragment()
    }

    companion object {
        fun newInstance(): VoyagerEnjoyingFragment = VoyagerEnjoyingFragment()
    }
}
