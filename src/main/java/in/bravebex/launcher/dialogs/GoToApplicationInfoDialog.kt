/*
 * Dialog with a title and text from the caller whose OK button opens the system
 * application-details screen for this app's package, while Cancel only closes it.
 */
package `in`.bravebex.launcher.dialogs

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import com.afollestad.materialdialogs.MaterialDialog

import `in`.bravebex.launchers.base.R

class GoToApplicationInfoDialog : DialogFragmentWithContext() {
    companion object {
        const val ARGUMENT_KEY_TITLE = "title"
        const val ARGUMENT_KEY_CONTENT = "content"

        /**
         * The defaults store empty strings rather than null, so the !! reads in onCreateDialog
         * succeed for any dialog built through this factory.
         */
        fun newInstance(title: String = "", content: String = "") = GoToApplicationInfoDialog().apply {
            arguments = Bundle().apply {
                putString(ARGUMENT_KEY_TITLE, title)
                putString(ARGUMENT_KEY_CONTENT, content)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog {
        val args = argumentsOrBundle
        // Built but not shown here, because the DialogFragment displays the dialog that this
        // method returns.
        return MaterialDialog.Builder(context)
                .canceledOnTouchOutside(false)
                .title(args.getString(ARGUMENT_KEY_TITLE)!!)
                .content(args.getString(ARGUMENT_KEY_CONTENT)!!)
                .positiveText(getString(R.string.base_ok_title))
                .negativeText(getString(R.string.base_cancel_title))
                .onPositive { _, _ -> goToSettings() }
                .build()
    }

    private fun goToSettings() {
        // The "package:" URI names the app whose details screen opens, here this fragment's own
        // package.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context?.packageName))
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        // Starts the settings screen as a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

        startActivity(intent)
    }

}
