/*
 * Shows the orientation screen and wires its buttons to OrientationPresenter. The presenter
 * answers through the OrientationView callbacks to open VR, settings, the forum, the QR tutorial
 * or mobile fragments, or to go back. Controller options appear only for viewers other than
 * Daydream. A left-side control, either mobile or back, is chosen by an argument set in
 * newInstance. While started, the screen lets the activity rotate freely; on stop it locks the
 * activity to portrait, and configuration changes are passed to the presenter.
 */
package com.bravebex.onboarding.fragments

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import com.bravebex.common.framework.Utilities
import com.bravebex.infrastructure.IAppTransitions
import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.setVisible
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.OrientationPresenter
import com.bravebex.onboarding.views.OrientationView
import `in`.bravebex.launcher.activities.LauncherActivity
import `in`.bravebex.launcher.getProperty
import io.michaelrocks.lightsaber.getInstance
import kotlinx.android.synthetic.main.fragment_orientation.*
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.browse

class OrientationFragment : BaseMvpFragment<OrientationView, OrientationPresenter>(), OrientationView {

    override val baseView: OrientationFragment = this

    override val contentResId: Int = R.layout.fragment_orientation

    /**
     * Resolved from appInjector only on first use in openVr or openSettings.
     */
    private val transitions: IAppTransitions by lazy {
        appInjector.getInstance(IAppTransitions::class)
    }

    override fun createPresenter(): OrientationPresenter = OrientationPresenter()

    override fun showProgress() {
        //Do nothing
    }

    override fun hideProgress() {
        //Do nothing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view is reached with a safe call, so a listener is attached only where the layout
        // provides that view. Each paired button and text view sends the same presenter event.
        startupSkipView?.setOnClickListener {
            presenter.onSkipClick()
        }
        mobileButtonView?.setOnClickListener {
            presenter.onMobileClick()
        }
        mobileTextView?.setOnClickListener {
            presenter.onMobileClick()
        }
        arrowBackButtonView?.setOnClickListener {
            presenter.onBackClick()
        }
        arrowBackTextView?.setOnClickListener {
            presenter.onBackClick()
        }
        settingButtonView?.setOnClickListener {
            presenter.onSettingsButtonClick()
        }
        forumImageView?.setOnClickListener {
            presenter.onForumButtonClick()
        }
        startupForumButtonView?.setOnClickListener {
            presenter.onForumButtonClick()
        }

        // Daydream viewers hide the controller section entirely; other viewers show it and set it
        // up in the branch below.
        if (isDaydream()) {
            usingControllerContainer?.setVisible(false)
            usingControllerHint?.setVisible(false)
        } else {
            usingControllerContainer?.setVisible(true)
            usingControllerHint?.setVisible(true)
            // The initial state comes from the stored PREFERENCE_QR_CONTROLLERS property, which
            // defaults to false. It is set before the listener is attached, so the presenter is
            // not called for the restored value.
            usingControllerCheckboxView?.isChecked = context.getProperty(
                    "PREFERENCE_QR_CONTROLLERS",
                    false
            )
            usingControllerCheckboxView?.setOnCheckedChangeListener { _, isEnabledController ->
                presenter.onUsingControllerCheckboxClick(isEnabledController)
            }

            usingControllerImageView?.setOnClickListener {
                presenter.onUsingControllerClick()
            }
            // The string resource holds HTML markup, which is converted to Spanned for display.
            usingControllerTextView?.text = Utilities.fromHtmlToSpanned(getString(R.string.base_using_bravebex_controller_title))
            usingControllerTextView?.setOnClickListener {
                presenter.onUsingControllerClick()
            }
        }

        arguments?.let {
            val leftIcon = it.getInt(LEFT_ICON_KEY)
            // ICON_FLAT reveals the mobile button and label, and ICON_BACK reveals the back arrow
            // and label. ICON_EMPTY or any other value leaves both as the layout sets them.
            when (leftIcon) {
                ICON_FLAT -> {
                    mobileButtonView?.setVisible(true)
                    mobileTextView?.setVisible(true)
                }
                ICON_BACK -> {
                    arrowBackButtonView?.setVisible(true)
                    arrowBackTextView?.setVisible(true)
                }
                else -> {}
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Lifts the orientation lock while this screen is visible, so the user can rotate the
        // device.
        baseActivity.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
    }

    override fun onStop() {
        // Restores the portrait lock when the screen stops, undoing onStart.
        baseActivity.requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The presenter re-evaluates the orientation after each configuration change delivered to
        // this fragment.
        presenter.checkOrientation()
    }

    override fun onBack() {
        baseActivity.onBackPressed()
    }

    override fun showQRTutorial() {
        baseActivity.replaceFragment(QrTutorialFragment.newInstance(), true)
    }

    override fun showForum() {
        baseActivity.browse("http://forum.example/")
    }

    override fun startMobileFragments() {
        (baseActivity as? LauncherActivity<*, *>)?.startMobileFragments()
    }

    /**
     * Picks the transition with the same viewer-type test that hides the controller section.
     */
    override fun openVr() {
        if (isDaydream()) {
            transitions.openDaydream(baseActivity)
        } else {
            transitions.openVr(baseActivity)
        }
    }

    override fun openSettings() {
        transitions.openSettings(baseActivity, false)
    }

    // viewer type 1 is Daydream
    private fun isDaydream(): Boolean = Utilities.getViewerType(activity) == 1

    companion object {
        /**
         * Bundle key for the left-control choice, which onViewCreated reads.
         */
        private var LEFT_ICON_KEY = "leftIcon"
        const val ICON_EMPTY = 0
        const val ICON_FLAT = 1
        const val ICON_BACK = 2

        /**
         * Defaults to ICON_EMPTY, which matches no branch in onViewCreated.
         */
        fun newInstance(leftIcon: Int = ICON_EMPTY): OrientationFragment =
                OrientationFragment().apply {
                    arguments = bundleOf(
                            LEFT_ICON_KEY to leftIcon
                    )
                }
    }
}
