/*
 * Declares navigation from a given Activity to the app's screens, such as VR, shells, flat and
 * settings.
 */
package com.bravebex.infrastructure

import android.app.Activity

import com.bravebex.main.BaseActivity

interface IAppTransitions {
    fun openVr(activity: Activity)
    fun openVrShell(activity: Activity)
    fun openMobileShell(activity: Activity)
    fun openMobileShellLoginOnly(activity: Activity)
    fun openDaydream(activity: Activity)
    fun openFlat(activity: Activity)
    /**
     * Defaults to an empty set, so no categories start selected.
     */
    fun openCategoryInterests(activity: BaseActivity, categoriesSelectedByDefault: Set<String> = emptySet())
    fun openSettings(activity: Activity, openPermissions: Boolean)
}
