/*
 * Asks the user to install an app whose package name comes in through the fragment arguments. That
 * name is handed to the presenter in onCreate. The proceed and install buttons only forward their
 * clicks to the presenter. The presenter then calls showGooglePlay, which opens the store page for
 * the package and moves on, or onNext, which moves straight on.
 */
package com.bravebex.onboarding.fragments

import android.content.ActivityNotFoundException
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.InstallPresenter
import com.bravebex.onboarding.views.InstallView
import `in`.bravebex.launcher.activities.LauncherActivity
import org.jetbrains.anko.browse
import org.jetbrains.anko.bundleOf

class InstallShellFragment : BaseMvpFragment<InstallView, InstallPresenter>(), InstallView {
    override val baseView: InstallShellFragment = this
    /**
     * The layout resource comes from the launchers base module's R, not from this module.
     */
    override val contentResId: Int = `in`.bravebex.launchers.base.R.layout.fragment_install_shell

    companion object {
        private const val ARGUMENT_KEY_APP_PACKAGE = "appPackage"

        /**
         * Use this factory: a fragment built with the plain constructor has no argument, so
         * presenter.packageForInstall is never set.
         */
        fun newInstance(appPackage: String): InstallShellFragment = InstallShellFragment().apply {
            arguments = bundleOf(ARGUMENT_KEY_APP_PACKAGE to appPackage)
        }
    }

    override fun createPresenter(): InstallPresenter = InstallPresenter()

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onViewCreated wires the buttons. A missing argument or null string leaves
        // the presenter's value unchanged.
        arguments?.apply { getString(ARGUMENT_KEY_APP_PACKAGE)?.let { presenter.packageForInstall = it } }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<Button>(R.id.proceedButtonView)!!.setOnClickListener { presenter.onProceedButtonClick() }
        this.view!!.findViewById<Button>(R.id.installButtonView)!!.setOnClickListener { presenter.onInstallButtonClick() }
    }

    override fun onNext() {
        (baseActivity as? LauncherActivity<*, *>)?.onNextFragment() ?: baseActivity.onBackPressed()
    }

    override fun showGooglePlay(appPackage: String) {
        try {
            baseActivity.browse(url = "market://details?id=$appPackage")
        } catch (e: ActivityNotFoundException) {
            baseActivity.browse(url = "https://play.google.com/store/apps/details?id=$appPackage")
        }
        // The flow moves on right after the store is opened, without waiting for the user to come
        // back.
        onNext()
    }
}
