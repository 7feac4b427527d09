package `in`.bravebex.playlist.launcher

import com.bravebex.onboarding.managers.OnboardingFlowManager

/**
 * The onboarding library's own steps: the intro pages, sign-in, the Voyager referral step and
 * orientation, then the VR home as from the launcher icon.
 */
class PlaylistIntroLauncherActivity : PlaylistLauncherActivity() {
    override val steps: IntArray
        get() = intArrayOf(
                OnboardingFlowManager.STEP_ONBOARDING,
                OnboardingFlowManager.STEP_SIGN_IN_VR,
                OnboardingFlowManager.STEP_VOYAGER,
                OnboardingFlowManager.STEP_ORIENTATION)
}
