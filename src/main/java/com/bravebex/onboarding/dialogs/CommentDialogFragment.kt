/*
 * Shows a comment box in a dialog, and whenever the dialog is dismissed, posts the typed text on
 * the default EventBus as a RateCommentEvent. The custom view is inflated lazily, once, and shared
 * by onCreateDialog and onDismiss, so onDismiss reads the same EditText the user typed into.
 */
package com.bravebex.onboarding.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText

import com.afollestad.materialdialogs.MaterialDialog
import com.bravebex.onboarding.R
import com.bravebex.onboarding.events.RateCommentEvent

import de.greenrobot.event.EventBus

import `in`.bravebex.launcher.dialogs.DialogFragmentWithContext

class CommentDialogFragment : DialogFragmentWithContext() {
    private val customView by lazy {
        LayoutInflater.from(context).inflate(R.layout.layout_rate_comment, null)
    }

    /**
     * Touching outside the dialog does not close it.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog =
            MaterialDialog.Builder(context)
                    .customView(customView, true)
                    .canceledOnTouchOutside(false)
                    .positiveText(R.string.rate_submit)
                    .build()

    override fun onDismiss(dialog: DialogInterface?) {
        val bus= EventBus.getDefault()
        val text: String = customView.findViewById<EditText>(R.id.commentView)!!.text.toString()
        // Posted on every dismissal, with an empty string when nothing was typed.
        bus.post(RateCommentEvent(text))
        super.onDismiss(dialog)
    }
}
