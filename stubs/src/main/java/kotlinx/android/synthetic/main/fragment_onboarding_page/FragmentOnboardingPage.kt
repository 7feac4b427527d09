// Stand-in for the view accessors that the retired kotlin-android-extensions plugin generated for
// layout fragment_onboarding_page (com.bravebex.onboarding.R): extension properties on a support
// Fragment that look the view up in the fragment's view by id. A missing view throws.
package kotlinx.android.synthetic.main.fragment_onboarding_page

import android.support.v4.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bravebex.onboarding.R

private fun <T : View> Fragment.viewById(id: Int, name: String): T =
        view?.findViewById<T>(id)
                ?: throw NullPointerException("View $name (fragment_onboarding_page) not found in ${javaClass.name}")

val Fragment.titleOnboardingView: TextView
    get() = viewById(R.id.titleOnboardingView, "titleOnboardingView")

val Fragment.imageOnboardingView: ImageView
    get() = viewById(R.id.imageOnboardingView, "imageOnboardingView")
