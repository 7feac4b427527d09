/*
 * Shows one onboarding page made of a title string and an image, both passed as resource ids in
 * the arguments that newInstance builds.
 */
package com.bravebex.onboarding.fragments

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.view.View
import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.BaseMvpView
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.OnboardingPagePresenter
import kotlinx.android.synthetic.main.fragment_onboarding_page.*
import org.jetbrains.anko.bundleOf

class OnboardingPageFragment : BaseMvpFragment<BaseMvpView, OnboardingPagePresenter>(), BaseMvpView {

    override val baseView: OnboardingPageFragment = this

    override val contentResId: Int = R.layout.fragment_onboarding_page

    /**
     * These defaults apply when the fragment has no arguments; onCreate overwrites them before
     * onViewCreated reads them.
     */
    @StringRes
    private var titleId: Int = R.string.base_onboarding_first_title
    @DrawableRes
    private var imageId: Int = R.drawable.ic_onboarding_image_first

    override fun createPresenter(): OnboardingPagePresenter = OnboardingPagePresenter()

    override fun showProgress() {
        //Do nothing
    }

    override fun hideProgress() {
        //Do nothing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ids are read from arguments so they are restored when the system recreates the
        // fragment, since a fragment keeps its arguments Bundle.
        arguments?.let {
            titleId = it.getInt(TITLE_ID)
            imageId = it.getInt(IMAGE_ID)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getString resolves titleId against the current resources, so the value must be a string
        // resource id.
        titleOnboardingView.text = getString(titleId)
        imageOnboardingView.setImageResource(imageId)
    }

    companion object {
        private const val TITLE_ID = "title_id"
        private const val IMAGE_ID = "image_id"
        /**
         * Use this instead of the constructor, because ids set straight on the fields would revert
         * to the defaults after recreation.
         */
        fun newInstance(@StringRes titleId: Int, @DrawableRes imageId: Int): OnboardingPageFragment =
                OnboardingPageFragment().apply {
                    arguments = bundleOf(
                            TITLE_ID to titleId,
                            IMAGE_ID to imageId
                    )
                }
    }
}
