/*
 * Extends BaseMvpView with calls to request permissions, show and refresh their list, open the
 * policy and terms, show dialogs and move on. Unlike the other methods,
 * shouldShowRequestPermissionRationale returns a value, so implementers must answer it.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView
import com.bravebex.onboarding.models.PermissionItem

interface PermissionsView: BaseMvpView {

    fun requestPermissions(permissions: List<String>)
    fun openNextFragment()
    fun setPermissions(permissions: List<PermissionItem>)
    fun updatePermissions()
    fun showPolicy()
    fun showTerms()
    fun shouldShowRequestPermissionRationale(permission: String): Boolean
    fun showContinueDialog()
    fun setRequestButtonEnable(enabled: Boolean)
    fun showGoToApplicationInfoDialog()
}
