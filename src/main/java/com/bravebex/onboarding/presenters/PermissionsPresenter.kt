/*
 * Drives the onboarding permissions screen. On each resume it rebuilds the list of
 * manifest-declared permissions that are neither excluded nor already granted, and moves on when
 * none remain. Checked items are requested through the view. Each answered request is recorded in
 * default shared preferences, so a later click can tell a never-asked permission from one the
 * system will no longer prompt for, and sends the user to app info instead.
 */
package com.bravebex.onboarding.presenters

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat

import com.bravebex.main.BaseMvpPresenter
import com.bravebex.onboarding.events.ContinueDialogEvent
import com.bravebex.onboarding.models.PermissionItem
import com.bravebex.onboarding.views.PermissionsView

import `in`.bravebex.launcher.setProperty
import `in`.bravebex.launchers.base.R

class PermissionsPresenter : BaseMvpPresenter<PermissionsView>() {
    /**
     * Built on first access, so isDaydreamActivity must be set before the first onResume that has
     * a context; changing it later does not add or remove CAMERA.
     */
    private val excludePermissions: MutableList<String> by lazy {
        mutableListOf<String>().apply { add(Manifest.permission.WRITE_EXTERNAL_STORAGE) }.apply { if (isDaydreamActivity) add(Manifest.permission.CAMERA) }
    }

    /**
     * Resolved once from the context at first access; if context is null then, every title stays
     * null and each item gets an empty string.
     */
    private val permissionTitle: Map<String, String?> by lazy {
        mapOf(
                Manifest.permission.READ_EXTERNAL_STORAGE to context?.getString(R.string.base_permission_storage_title),
                Manifest.permission.CAMERA to context?.getString(R.string.base_permission_camera_title),
                Manifest.permission.RECORD_AUDIO to context?.getString(R.string.base_permission_record_audio_title),
                Manifest.permission.READ_CONTACTS to context?.getString(R.string.base_permission_contacts_title))
    }
    /**
     * Same lookup rules as permissionTitle; permissions outside these four keys get an empty
     * cause.
     */
    private val permissionCause: Map<String, String?> by lazy {
        mapOf(
                Manifest.permission.READ_EXTERNAL_STORAGE to context?.getString(R.string.base_permission_storage_cause),
                Manifest.permission.CAMERA to context?.getString(R.string.base_permission_camera_cause),
                Manifest.permission.RECORD_AUDIO to context?.getString(R.string.base_permission_record_audio_cause),
                Manifest.permission.READ_CONTACTS to context?.getString(R.string.base_permission_contacts_cause)
        )
    }

    /**
     * Items shown by the view, rebuilt on every resume; onRequestButtonClick reads their checked
     * flags.
     */
    private var permissions = listOf<PermissionItem>()

    var isDaydreamActivity = false

    override fun onResume() {
        super.onResume()
        // Without a context the list from the previous resume is kept.
        context?.let {
            updateRequiredPermissions(it)
        }

        if (permissions.isEmpty()) {
            view?.openNextFragment()
        }
        view?.setPermissions(permissions)
    }

    fun onSkipButtonClick() {
        view?.showContinueDialog()
    }

    fun onTermsButtonClick() {
        view?.showTerms()
    }

    fun onPolicyButtonClick() {
        view?.showPolicy()
    }

    fun onPermissionResult(permissions: List<String>) {
        context?.let {
            val editor = editDefaultPreferences(it)
            // Each answered permission is stored as true under its own name, marking it as asked
            // at least once; whether it was granted is not recorded here.
            permissions.forEach { editor.putBoolean(it, true) }
            editor.apply()
        }
        // The system dialog has answered, so the request can be made again.
        view?.setRequestButtonEnable(true)
    }

    fun onRequestButtonClick() {
        val checkedPermissions = permissions.filter { it.checked }
        if (checkedPermissions.isEmpty()) {
            view?.openNextFragment()
        } else {
            context?.setProperty("PERMISSIONS_SHOWN", true)
            view?.setRequestButtonEnable(false)
            // Requesting is only possible while no permission has been permanently denied
            val needToRequest = checkedPermissions
                    .all {
                        // Example: a permission stored as true whose rationale check returns false
                        // was denied for good, so all() fails and the app info dialog opens; a
                        // permission never stored always passes.
                        view?.shouldShowRequestPermissionRationale(it.permission) == true
                                || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(it.permission, false)
                    }
            if (needToRequest) {
                view?.requestPermissions(checkedPermissions.map { it.permission })
            } else {
                // Re-enabled here because no system dialog will answer, so onPermissionResult will
                // not run to do it.
                view?.setRequestButtonEnable(true)
                view?.showGoToApplicationInfoDialog()
            }
        }
    }

    /**
     * A confirmed continue dialog skips ahead; otherwise the view refreshes its permissions.
     */
    fun onEvent(event: ContinueDialogEvent) {
        if (event.confirm) {
            view?.openNextFragment()
        } else {
            view?.updatePermissions()
        }
    }

    private fun getAllPermissions(context: Context): List<String> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)

        // requestedPermissions is null when the manifest declares none, which gives an empty list
        // and an immediate move to the next fragment on resume.
        return packageInfo.requestedPermissions?.toList() ?: emptyList()
    }

    private fun updateRequiredPermissions(context: Context) {
        permissions = getAllPermissions(context)
                .filterNot { excludePermissions.contains(it) || isGranted(context, it) }
                .map { PermissionItem(it, permissionTitle.get(it) ?: "", permissionCause.get(it) ?: "") }
    }

    private fun isGranted(context: Context, permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun editDefaultPreferences(context: Context) = PreferenceManager.getDefaultSharedPreferences(context).edit()
}
