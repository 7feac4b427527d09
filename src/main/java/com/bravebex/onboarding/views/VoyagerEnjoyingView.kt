/*
 * Extends BaseMvpView with moving on and receiving a ProfileItem to display.
 */
package com.bravebex.onboarding.views

import com.bravebex.main.BaseMvpView

import `in`.bravebex.social.model.ProfileItem

interface VoyagerEnjoyingView: BaseMvpView {

    fun onNextFragment()
    fun setProfile(profile: ProfileItem)
}
