/*
 * Shows a sequence of onboarding screens for an activity. The caller passes a list of step codes
 * to setSteps, which drops each step whose StepsUtils check fails. Each later call to nextStep
 * shows the next remaining step, either by replacing the activity's fragment or through
 * IAppTransitions. The only state is the filtered list and the position in it, and both survive
 * activity recreation through onSaveInstanceState and onRestoreInstanceState. setSteps must run
 * before nextStep, because until then the list is empty and nextStep does nothing.
 */
package com.bravebex.onboarding.managers

import android.content.Context
import android.os.Bundle
import com.bravebex.infrastructure.IAppTransitions
import com.bravebex.main.BaseActivity
import com.bravebex.onboarding.R
import com.bravebex.onboarding.fragments.InstallShellFragment
import com.bravebex.onboarding.fragments.OnboardingFragment
import com.bravebex.onboarding.fragments.OrientationFragment
import com.bravebex.onboarding.fragments.PermissionsFragment
import com.bravebex.onboarding.fragments.RateAppFragment
import com.bravebex.onboarding.fragments.SignInFragment
import com.bravebex.onboarding.fragments.VoyagerCongratsFragment
import com.bravebex.onboarding.fragments.VoyagerEnjoyingFragment
import com.bravebex.onboarding.fragments.VoyagerFirstTimeFragment
import com.bravebex.onboarding.utils.StepsUtils

class OnboardingFlowManager(private val transitions: IAppTransitions) {

    /**
     * Step codes are plain integers so the whole list can be stored in a Bundle. A code with no
     * branch in nextStep shows nothing but still uses up its turn.
     */
    companion object {
        const val STEP_SIGN_IN_VR = 0
        const val STEP_SIGN_IN_FLAT = 1
        const val STEP_PERMISSIONS = 2
        const val STEP_RATE_APP = 3
        const val STEP_ORIENTATION = 4
        const val STEP_ORIENTATION_WITH_FLAT = 5
        const val STEP_ORIENTATION_WITH_BACK = 6
        const val STEP_ONBOARDING = 7
        const val STEP_VOYAGER = 8
        const val STEP_CATEGORY_INTERESTS = 9
        const val STEP_CATEGORY_INTERESTS_VR = 10
        const val STEP_MOBILE = 11
        const val STEP_INSTALL_SHELL = 12
    }

    /**
     * Index of the next step to show. It is advanced as each step is read, so after the last step
     * it equals steps.size and further nextStep calls do nothing.
     */
    private var current: Int = 0
    private var steps: IntArray = IntArray(0)

    /**
     * Resets the position and keeps only the steps that pass shouldBeShow. For example,
     * [STEP_PERMISSIONS, STEP_ORIENTATION, STEP_ONBOARDING] with shouldShowOnboarding false
     * becomes [2, 4]. The checks run once here, so a condition that changes later does not remove
     * a step.
     */
    fun setSteps(context: Context, steps: IntArray) {
        current = 0
        this.steps = steps
                .filter {
                    shouldBeShow(context, it)
                }
                .toIntArray()
    }

    fun nextStep(activity: BaseActivity) {
        if (current < steps.size) {
            // The post-increment reads the step and then advances. A step that ends up showing
            // nothing, such as STEP_VOYAGER when none of its three checks match, still uses its
            // slot, and no new screen appears for that call.
            when (steps[current++]) {
                STEP_SIGN_IN_VR -> activity.replaceFragment(SignInFragment.newInstance(R.mipmap.logo_bravebex), false)
                STEP_SIGN_IN_FLAT -> activity.replaceFragment(SignInFragment.newInstance(R.drawable.ic_signin_logo), false)
                STEP_PERMISSIONS -> activity.replaceFragment(PermissionsFragment.newInstance(), false)
                STEP_RATE_APP -> activity.replaceFragment(RateAppFragment.newInstance(), false)
                STEP_ORIENTATION -> activity.replaceFragment(OrientationFragment.newInstance(OrientationFragment.ICON_EMPTY), false)
                STEP_ORIENTATION_WITH_FLAT -> activity.replaceFragment(OrientationFragment.newInstance(OrientationFragment.ICON_FLAT), false)
                STEP_ORIENTATION_WITH_BACK -> activity.replaceFragment(OrientationFragment.newInstance(OrientationFragment.ICON_BACK), false)
                STEP_ONBOARDING -> activity.replaceFragment(OnboardingFragment.newInstance(), false)
                // The checks are tried in order, so congrats wins over first-time, and first-time
                // wins over enjoying.
                STEP_VOYAGER -> when {
                    StepsUtils.shouldShowVoyagerCongrats(activity) -> activity.replaceFragment(VoyagerCongratsFragment.newInstance(), false)
                    StepsUtils.shouldShowVoyagerFirstTime(activity) -> activity.replaceFragment(VoyagerFirstTimeFragment.newInstance(), false)
                    StepsUtils.shouldShowVoyagerEnjoying(activity) -> activity.replaceFragment(VoyagerEnjoyingFragment.newInstance(), false)
                }
                STEP_CATEGORY_INTERESTS -> transitions.openCategoryInterests(activity)
                STEP_CATEGORY_INTERESTS_VR -> transitions.openCategoryInterests(activity, setOf("vr"))
                STEP_MOBILE -> transitions.openFlat(activity)
                STEP_INSTALL_SHELL -> activity.replaceFragment(InstallShellFragment.newInstance("in.bravebex.shell"), false)
            }
        }
    }

    /**
     * A null bundle is ignored. The keys written here must match the ones read in
     * onRestoreInstanceState.
     */
    fun onSaveInstanceState(outState: Bundle?) {
        outState?.apply {
            putInt("current", current)
            putIntArray("steps", steps)
        }
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.apply {
            current = getInt("current")
            // Expects a bundle written by onSaveInstanceState. If the "steps" key is missing, the
            // !! throws.
            steps = getIntArray("steps")!!
        }
    }

    /**
     * Sign-in, orientation and mobile steps have no condition, so they are always kept.
     */
    private fun shouldBeShow(context: Context, step: Int): Boolean {
        return when (step) {
            STEP_PERMISSIONS -> StepsUtils.shouldShowPermissions(context)
            STEP_RATE_APP -> StepsUtils.shouldShowRate(context)
            STEP_ONBOARDING -> StepsUtils.shouldShowOnboarding(context)
            STEP_VOYAGER -> StepsUtils.shouldShowVoyager(context)
            STEP_CATEGORY_INTERESTS -> StepsUtils.shouldShowCategoryInterests(context)
            STEP_CATEGORY_INTERESTS_VR -> StepsUtils.shouldShowCategoryInterests(context)
            STEP_INSTALL_SHELL -> StepsUtils.shouldShowInstallShell(context)
            else -> true
        }
    }
}
