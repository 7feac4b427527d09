// Stand-in for the view accessors that the retired kotlin-android-extensions plugin generated for
// layout fragment_onboarding (com.bravebex.onboarding.R): extension properties on a support
// Fragment that look the view up in the fragment's view by id. A missing view throws.
package kotlinx.android.synthetic.main.fragment_onboarding

import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import com.bravebex.onboarding.R
import com.viewpagerindicator.CirclePageIndicator

private fun <T : View> Fragment.viewById(id: Int, name: String): T =
        view?.findViewById<T>(id)
                ?: throw NullPointerException("View $name (fragment_onboarding) not found in ${javaClass.name}")

val Fragment.onboardingViewPager: ViewPager
    get() = viewById(R.id.onboardingViewPager, "onboardingViewPager")

val Fragment.indicatorView: CirclePageIndicator
    get() = viewById(R.id.indicatorView, "indicatorView")

val Fragment.nextButtonView: View
    get() = viewById(R.id.nextButtonView, "nextButtonView")

val Fragment.skipButtonView: View
    get() = viewById(R.id.skipButtonView, "skipButtonView")
