package `in`.bravebex.playlist.launcher

import android.content.Context
import android.os.Bundle

import com.bravebex.infrastructure.IAppTransitions
import com.bravebex.main.BaseActivity
import com.bravebex.onboarding.managers.OnboardingFlowManager

import `in`.bravebex.launcher.activities.LauncherActivity

import io.michaelrocks.lightsaber.getInstance

open class PlaylistLauncherActivity : LauncherActivity<PlaylistLauncherView, PlaylistLauncherPresenter>(),
        PlaylistLauncherView {
    override val baseView: PlaylistLauncherActivity = this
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
        // Onboarding step ids, in the order they are shown
        onboardingFlowManager.setSteps(
                this as Context,
                12,
                2,
                0,
                3,
                4
        )
        onNextFragment()
    }

    override fun onNextFragment() {
        onboardingFlowManager.nextStep(this as BaseActivity)
    }
}
