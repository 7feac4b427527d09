/*
 * Shows a choice screen with two buttons whose clicks go straight to the presenter, along with two
 * policy texts built from HTML string resources. The presenter answers through showFlatHome, which
 * opens the mobile shell through the injected transitions, or through showShortcutDialog. The
 * progress layout is hidden as soon as the view is created, and the content container then fades
 * in after a delay. showProgress and hideProgress do nothing here.
 */
package com.bravebex.onboarding.fragments

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.bravebex.common.framework.Utilities
import com.bravebex.infrastructure.IAppTransitions
import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.setVisible
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.FlatAdvisePresenter
import com.bravebex.onboarding.views.FlatAdviseView
import `in`.bravebex.launcher.dialogs.AddShortcutDialog
import `in`.bravebex.launcher.utils.ShortcutUtils
import io.michaelrocks.lightsaber.getInstance

class FlatAdviseFragment : BaseMvpFragment<FlatAdviseView, FlatAdvisePresenter>(), FlatAdviseView {
    override val baseView: FlatAdviseFragment = this
    override val contentResId: Int = R.layout.fragment_flat_advise
    /**
     * Resolved from appInjector the first time showFlatHome needs it, not when the fragment is
     * built.
     */
    private val transitions: IAppTransitions by lazy { appInjector.getInstance(IAppTransitions::class) }

    companion object {
        /**
         * Example: "DIALOG_com.bravebex.onboarding.fragments.FlatAdviseFragment".
         */
        private val DIALOG_TAG = "DIALOG_${FlatAdviseFragment::class.java.canonicalName}"
    }

    override fun createPresenter(): FlatAdvisePresenter = FlatAdvisePresenter()

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<Button>(R.id.flatButtonView)!!.setOnClickListener { presenter.onFlatClick() }
        this.view!!.findViewById<TextView>(R.id.vrButtonView)!!.setOnClickListener { presenter.onVrClick() }

        val policyButtonView = this.view!!.findViewById<TextView>(R.id.policyButtonView)!!
        // Both policy strings go through Utilities.fromHtmlToSpanned, so their markup is shown as
        // styled text.
        policyButtonView.text = Utilities.fromHtmlToSpanned(getString(R.string.permissions_policy))
        val usageButtonView = this.view!!.findViewById<TextView>(R.id.usageButtonView)!!
        usageButtonView.text = Utilities.fromHtmlToSpanned(getString(R.string.usage_policy))

        // There is no loading step: the progress layout is hidden and the sign-in layout is shown
        // straight away.
        this.view!!.findViewById<ProgressBar>(R.id.progressLayout)!!.setVisible(false)
        this.view!!.findViewById<ScrollView>(R.id.signinLayout)!!.setVisible(true)
        showContentContainer()
    }

    override fun showFlatHome() {
        transitions.openMobileShell(baseActivity)
    }

    override fun onBack() {
        baseActivity.onBackPressed()
    }

    override fun showShortcutDialog() {
        // The fixed DIALOG_TAG lets this dialog be found again in fragmentManager under the same
        // tag.
        AddShortcutDialog.newInstance(ShortcutUtils.SHORTCUT_MOBILE_TYPE, false).show(fragmentManager, DIALOG_TAG)
    }

    private fun showContentContainer() {
        // The task runs 500 ms later on the looper of the thread that created the Handler. It is
        // never removed, which is why it checks for a missing view.
        Handler().postDelayed({
            // view is evaluated when the delayed task runs, not when it is posted.
            val containerView = view?.findViewById<ConstraintLayout>(R.id.contentContainer) ?: return@postDelayed
            // Alpha goes from 0 to 1 over 300 ms, so the container is fully opaque about 800 ms
            // after onViewCreated. With the default interpolator, the alpha at 150 ms is 0.5.
            ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 300
                addUpdateListener {
                    // If an update fails, the animator listeners are cleared before cancel(), so
                    // onAnimationEnd never runs. The inner catch swallows any failure from that
                    // cleanup.
                    try {
                        containerView.alpha = it.animatedValue as Float
                    } catch (e: Exception) {
                        try {
                            listeners.clear()
                            cancel()
                        } catch (e: Exception) {
                        }
                    }
                }
                addListener(object: Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    // Visibility is set again at the end. It is also set at the start, so the
                    // container can be seen while its alpha rises from 0.
                    override fun onAnimationEnd(animation: Animator) {
                        containerView.setVisible(true)
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {
                        containerView.setVisible(true)
                    }
                })
            }.start()
        }, 500)
    }
}
