/*
 * Retry prompt whose plain-string title and message come from its arguments. Retry and Cancel each
 * report to the target fragment, as RESULT_OK or RESULT_CANCELED, or else to a host activity that
 * implements RetryListener, and then close the dialog.
 */
package `in`.bravebex.launcher.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle

import com.afollestad.materialdialogs.MaterialDialog

import `in`.bravebex.launchers.base.R

import org.jetbrains.anko.bundleOf

/**
 * Диалог с сообщением об ошибке
 */
class RetryDialog : DialogFragmentWithContext() {
    companion object {
        private val TITLE_KEY = "title"
        private val MESSAGE_KEY = "message"

        fun newInstance(title: String, message: String) =
                RetryDialog().apply {
                    arguments = bundleOf(
                            TITLE_KEY to title,
                            MESSAGE_KEY to message)
                }
    }

    /**
     * Used only when no target fragment is set: onRetryClick answers Retry and onRetryCancelClick
     * answers Cancel.
     */
    interface RetryListener {
        fun onRetryClick()

        fun onRetryCancelClick()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog {
        val args = argumentsOrBundle
        // Outside touches are ignored and autoDismiss is off, so each button handler must close
        // the dialog itself.
        return MaterialDialog.Builder(context)
                .canceledOnTouchOutside(false)
                .autoDismiss(false)
                .title(args.getString(TITLE_KEY)!!)
                .content(args.getString(MESSAGE_KEY)!!)
                .positiveText(R.string.base_dialog_retry)
                .negativeText(R.string.base_dialog_cancel)
                .onPositive { _, _ ->
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
                            ?: (activity as? RetryListener)?.onRetryClick()
                    // Without this call the dialog would stay open after Retry.
                    dismiss()
                }.onNegative { _, _ ->
                    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, null)
                            ?: (activity as? RetryListener)?.onRetryCancelClick()
                    // Closes the dialog after Cancel, the same way as after Retry.
                    dismiss()
                }
                .show()
    }
}
