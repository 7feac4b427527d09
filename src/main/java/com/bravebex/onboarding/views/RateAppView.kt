/*
 * Extends BaseMvpView with the rate dialog, Google Play, the comment dialog, a feedback
 * confirmation and moving on.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface RateAppView: BaseMvpView {

    fun openNextFragment()
    fun showRateDialog()
    fun showGooglePlay()
    fun showCommentDialog()
    fun showFeedbackReceived()
}
