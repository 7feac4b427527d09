/*
 * Launcher activity that runs the onboarding flow through OnboardingFlowManager. A fresh start
 * hands the manager the step list and shows the first step. A recreation instead restores the
 * manager's saved position, which onSaveInstanceState stores. onNextFragment moves the manager on
 * to its next step.
 */
package `in`.bravebex.playlist.launcher

import android.os.Bundle

import com.bravebex.infrastructure.IAppTransitions
import com.bravebex.onboarding.managers.OnboardingFlowManager

import `in`.bravebex.launcher.activities.LauncherActivity

import io.michaelrocks.lightsaber.getInstance

open class PlaylistLauncherActivity : LauncherActivity<PlaylistLauncherView, PlaylistLauncherPresenter>(),
        PlaylistLauncherView {
    override val baseView: PlaylistLauncherActivity = this
    /**
     * Created on first use, so appInjector is read only when the flow is first touched, inside
     * onCreate after super.
     */
    protected val onboardingFlowManager: OnboardingFlowManager by lazy {
        OnboardingFlowManager(appInjector.getInstance(IAppTransitions::class))
    }

    override fun createPresenter(): PlaylistLauncherPresenter {
        return PlaylistLauncherPresenter()
    }

    override fun createFragment(): Nothing? {
        return null
    }

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Recreated (the orientation step lets the screen rotate): the shown step is restored
            // by the fragment manager, so the flow goes on from there.
            onboardingFlowManager.onRestoreInstanceState(savedInstanceState)
            // Skips setSteps and nextStep so the restored step is neither reset to the start nor
            // shown a second time.
            return
        }
        onboardingFlowManager.setSteps(
                this, steps
        )
        onNextFragment()
    }

    // Onboarding step ids, in the order they are shown
    protected open val steps: IntArray
        get() = intArrayOf(
                OnboardingFlowManager.STEP_INSTALL_SHELL,
                OnboardingFlowManager.STEP_PERMISSIONS,
                OnboardingFlowManager.STEP_SIGN_IN_VR,
                OnboardingFlowManager.STEP_RATE_APP,
                OnboardingFlowManager.STEP_ORIENTATION)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored after super so the manager's position survives recreation and is read back in
        // onCreate.
        onboardingFlowManager.onSaveInstanceState(outState)
    }

    override fun onNextFragment() {
        onboardingFlowManager.nextStep(this)
    }
}
