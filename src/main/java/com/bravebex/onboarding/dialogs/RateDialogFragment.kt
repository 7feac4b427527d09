/*
 * Shows a star rating bar in a dialog and reports a whole-star rating through the default EventBus
 * when the dialog goes away. When the user changes the rating, the rounded value is stored and the
 * dialog dismisses at once. Any other dismissal posts whatever rate holds.
 */
package com.bravebex.onboarding.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.AppCompatRatingBar
import android.view.LayoutInflater
import android.view.View
import android.widget.RatingBar

import com.afollestad.materialdialogs.MaterialDialog
import com.bravebex.onboarding.R
import com.bravebex.onboarding.events.RateAppEvent

import de.greenrobot.event.EventBus

import `in`.bravebex.launcher.dialogs.DialogFragmentWithContext

class RateDialogFragment : DialogFragmentWithContext() {
    /**
     * -1 means no rating was chosen; it is posted unchanged if the dialog closes without a user
     * change.
     */
    private var rate = -1
    override fun onCreateDialog(savedInstanceState: Bundle?, context: Context): Dialog {
        val customView: View = LayoutInflater.from(context).inflate(R.layout.layout_rateapp, null);
        customView.findViewById<AppCompatRatingBar>(R.id.ratingBar)!!
                .setOnRatingBarChangeListener(object : RatingBar.OnRatingBarChangeListener {
                    override fun onRatingChanged(ratingBar: RatingBar?, value: Float, fromUser: Boolean) {
                        // Programmatic changes are ignored, so only the user's choice closes the
                        // dialog.
                        if (fromUser) {
                            // Round to the nearest whole star.
                            rate = (value + .5f).toInt()
                            dismiss()
                        }
                    }
                })
        return MaterialDialog.Builder(context)
                .title(R.string.rate_title)
                .customView(customView, false)
                .canceledOnTouchOutside(false)
                .negativeText(R.string.rate_cancel)
                .build()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // Posting in onDismiss covers both the rating path and closing without a choice.
        EventBus.getDefault().post(RateAppEvent(rate))
        super.onDismiss(dialog)
    }
}
