/*
 * Extends BaseMvpView with a single callback to move to the next fragment.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

interface VoyagerCongratsView: BaseMvpView {
    fun onNextFragment()
}
