/*
 * Supplies the pager with onboarding page fragments, one per position, each built from a title
 * string and an image drawable. The page count comes from a companion value that only this class
 * can change.
 */
package com.bravebex.onboarding.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import com.bravebex.onboarding.fragments.OnboardingPageFragment

import `in`.bravebex.launchers.base.R

class OnboardingAdapter(
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager){
    companion object {
        /**
         * Readable anywhere but settable only inside this class; getCount returns it, so the pager
         * shows three pages.
         */
        var SCREENS_NUMBER: Int = 3
            private set
    }

    override fun getCount() = SCREENS_NUMBER

    /**
     * Position 2 and every higher index fall to the else branch, so a larger count would repeat
     * the third page.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> {
            OnboardingPageFragment.newInstance(
                R.string.base_onboarding_first_title,
                R.drawable.ic_onboarding_image_first
            )
        }
        1 -> {
            OnboardingPageFragment.newInstance(
                R.string.base_onboarding_second_title,
                R.drawable.ic_onboarding_image_second
            )
        }
        else -> {
            OnboardingPageFragment.newInstance(
                R.string.base_onboarding_third_title,
                R.drawable.ic_onboarding_image_third
            )
        }
    }
}
