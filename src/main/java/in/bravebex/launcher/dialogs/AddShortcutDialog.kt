/*
 * Asks whether to add a home-screen shortcut and, on yes, calls ShortcutUtils to add the VR or
 * mobile icon that the type argument selects. The type and force flag travel in the fragment
 * arguments. onCreateDialog copies the type into a field so that onDismiss can record a shortcut
 * attempt for that same type.
 */
package `in`.bravebex.launcher.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import com.afollestad.materialdialogs.MaterialDialog

import `in`.bravebex.launcher.utils.ShortcutUtils
import `in`.bravebex.launchers.base.R

class AddShortcutDialog : DialogFragmentWithContext() {
    /**
     * Keeps SHORTCUT_EMPTY_TYPE if the dialog is dismissed before onCreateDialog has run.
     */
    private var type = ShortcutUtils.SHORTCUT_EMPTY_TYPE
    companion object {
        private const val TYPE_KEY = "type"
        private const val FORCE_KEY = "force"

        fun newInstance(type: Int, force: Boolean) = AddShortcutDialog().apply {
            arguments = Bundle().apply {
                putInt(TYPE_KEY, type)
                putBoolean(FORCE_KEY, force)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog {
        type = argumentsOrBundle.getInt(TYPE_KEY)
        // Only the VR type gets its own message; the mobile type and every other type show the
        // flat message.
        return MaterialDialog.Builder(context)
                .content(when (type) {
                    ShortcutUtils.SHORTCUT_VR_TYPE -> R.string.base_add_shortcut_dialog_message_vr
                    else -> R.string.base_add_shortcut_dialog_message_flat
                })
                .positiveText(R.string.base_add_shortcut_dialog_message_yes)
                .onPositive { _, _ ->
                    when (type) {
                        // Only the VR and mobile types act on yes; any other type adds nothing,
                        // and both calls pass the force flag straight through.
                        ShortcutUtils.SHORTCUT_VR_TYPE -> ShortcutUtils.addVrIcon(context, argumentsOrBundle.getBoolean(FORCE_KEY))
                        ShortcutUtils.SHORTCUT_MOBILE_TYPE -> ShortcutUtils.addMobileIcon(context, argumentsOrBundle.getBoolean(FORCE_KEY))
                    }
                }
                .negativeText(R.string.base_add_shortcut_dialog_message_no)
                .show()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Runs on every dismissal, whether the user chose yes or no or cancelled; it is skipped
        // only when no context is attached.
        context?.let { ShortcutUtils.setAttemptedToCreateShortcut(it, type) }
        super.onDismiss(dialog)
    }
}
