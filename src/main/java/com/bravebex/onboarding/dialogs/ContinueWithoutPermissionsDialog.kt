package com.bravebex.onboarding.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import com.afollestad.materialdialogs.MaterialDialog
import com.bravebex.onboarding.R
import com.bravebex.onboarding.events.ContinueDialogEvent

import de.greenrobot.event.EventBus

import `in`.bravebex.launcher.dialogs.DialogFragmentWithContext

/**
 * Asks whether to go on without the permissions. The answer is posted as a ContinueDialogEvent:
 * confirm is true for Continue and false for Back.
 */
class ContinueWithoutPermissionsDialog : DialogFragmentWithContext() {
    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog =
            MaterialDialog.Builder(context)
                    .title(R.string.continue_without_permissions_title_onboarding)
                    .content(R.string.continue_without_permissions_content_onboarding)
                    .canceledOnTouchOutside(false)
                    .positiveText(R.string.continue_without_permissions_yes_onboarding)
                    .negativeText(R.string.continue_without_permissions_no_onboarding)
                    .onPositive { _, _ -> EventBus.getDefault().post(ContinueDialogEvent(true)) }
                    .onNegative { _, _ -> EventBus.getDefault().post(ContinueDialogEvent(false)) }
                    .build()
}
