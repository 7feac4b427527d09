/*
 * Error dialog whose title and message are string resource ids held in its arguments. Pressing OK
 * reports to the target fragment if one is set, or else to a host activity that implements
 * ErrorListener.
 */
package `in`.bravebex.launcher.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.annotation.StringRes

import com.afollestad.materialdialogs.MaterialDialog

import `in`.bravebex.launchers.base.R

import org.jetbrains.anko.bundleOf

/**
 * Диалог с сообщением об ошибке
 */
class ErrorDialogFragment: DialogFragmentWithContext() {
    companion object {
        private val TITLE_KEY = "title"
        private val MESSAGE_KEY = "message"

        fun newInstance(@StringRes titleId:Int, @StringRes messageId: Int) =
                ErrorDialogFragment().apply {
                    arguments = bundleOf(
                            TITLE_KEY to titleId,
                            MESSAGE_KEY to messageId)
                }
    }

    /**
     * Implemented by the host activity to receive the OK press when no target fragment is set.
     */
    interface ErrorListener {
        fun onErrorPositiveClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog {
        val args = argumentsOrBundle
        // Touches outside the dialog do not close it, and the buttons do not dismiss it by
        // themselves.
        return MaterialDialog.Builder(context)
                .canceledOnTouchOutside(false)
                .autoDismiss(false)
                .title(args.getInt(TITLE_KEY))
                .content(args.getInt(MESSAGE_KEY))
                .positiveText(R.string.base_ok_title)
                .onPositive { _, _ ->
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
                            ?: (activity as? ErrorListener)?.onErrorPositiveClick()
                    // Required because autoDismiss is off. The ?: before this line reaches the
                    // activity listener only when targetFragment is null, since onActivityResult
                    // returns Unit; the target fragment gets RESULT_OK with no data.
                    dismiss()
                }
                .show()
    }
}
