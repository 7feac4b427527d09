/*
 * Decides which onboarding steps to show by reading saved flags and counters through
 * Context.getProperty, using a default when a key is unset. Several checks share the executecount
 * counter and split it modulo 3: remainder 1 allows the rate step, and remainder 0 allows the
 * Voyager steps. These methods only read the values, so callers must update the flags and counters
 * to move the flow on.
 */
package com.bravebex.onboarding.utils

import android.content.Context

import com.bravebex.common.utils.EnvironmentUtils

import `in`.bravebex.launcher.getProperty

object StepsUtils {
    fun shouldShowRate(context: Context): Boolean {
        val isRateShown = context.getProperty("isRateDialogProcessed", false)
        val executeCount = context.getProperty("executecount", 0)
        // Example: executecount 1, 4 or 7 passes and 3 fails; once the rate dialog is marked
        // processed, the step is blocked at any count.
        return !isRateShown && executeCount % 3 == 1
    }

    fun shouldShowPermissions(context: Context): Boolean {
        return !context.getProperty("PERMISSIONS_SHOWN", false)
    }

    fun shouldShowOnboarding(context: Context): Boolean {
        return !context.getProperty("MULTISCREEN_ONBOARDIND_SHOWN", false)
    }

    fun shouldShowVoyager(context: Context): Boolean {
        // True if any of the three Voyager checks passes; evaluation stops at the first true.
        return shouldShowVoyagerCongrats(context) || shouldShowVoyagerEnjoying(context)|| shouldShowVoyagerFirstTime(context)
    }

    fun shouldShowVoyagerCongrats(context: Context): Boolean {
        return context.getProperty("OPEN_VOYAGER_CONGRATS", false)
    }

    fun shouldShowVoyagerEnjoying(context: Context): Boolean {
        val executeCount = context.getProperty("executecount", 0)
        val voyagerEnjoyingCount = context.getProperty("VOYAGER_ENJOYING_COUNT", 0)

        // Example: count 6 with VOYAGER_ENJOYING_COUNT 3 passes; once the enjoying count reaches
        // 4, this check stays false.
        return executeCount % 3 == 0 && voyagerEnjoyingCount < 4
    }

    fun shouldShowVoyagerFirstTime(context: Context): Boolean {
        val executeCount = context.getProperty("executecount", 0)

        // Only counts 0 and 3 satisfy both terms, and an unset counter defaults to 0.
        return executeCount % 3 == 0 && executeCount < 6
    }

    fun shouldShowCategoryInterests(context: Context): Boolean {
        val categoryInterestsShown = context.getProperty("OPEN_CATEGORY_INTERESTS", false)

        return !categoryInterestsShown
    }

    fun shouldShowInstallShell(context: Context): Boolean {
        return !EnvironmentUtils.isPackageInstalled("in.bravebex.shell", context)
    }


}
