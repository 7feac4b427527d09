// Stand-in for the view accessors that the retired kotlin-android-extensions plugin generated for
// layout fragment_orientation (com.bravebex.onboarding.R): extension properties on a support
// Fragment that look the view up in the fragment's view by id. The caller reaches every one with
// ?., so each is nullable: null when the fragment has no view or the layout lacks the id.
package kotlinx.android.synthetic.main.fragment_orientation

import android.support.v4.app.Fragment
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.bravebex.onboarding.R

private fun <T : View> Fragment.viewById(id: Int): T? = view?.findViewById<T>(id)

val Fragment.startupSkipView: View?
    get() = viewById(R.id.startupSkipView)

val Fragment.mobileButtonView: View?
    get() = viewById(R.id.mobileButtonView)

val Fragment.mobileTextView: View?
    get() = viewById(R.id.mobileTextView)

val Fragment.arrowBackButtonView: View?
    get() = viewById(R.id.arrowBackButtonView)

val Fragment.arrowBackTextView: View?
    get() = viewById(R.id.arrowBackTextView)

val Fragment.settingButtonView: View?
    get() = viewById(R.id.settingButtonView)

val Fragment.forumImageView: View?
    get() = viewById(R.id.forumImageView)

val Fragment.startupForumButtonView: View?
    get() = viewById(R.id.startupForumButtonView)

val Fragment.usingControllerContainer: View?
    get() = viewById(R.id.usingControllerContainer)

val Fragment.usingControllerHint: View?
    get() = viewById(R.id.usingControllerHint)

val Fragment.usingControllerCheckboxView: CompoundButton?
    get() = viewById(R.id.usingControllerCheckboxView)

val Fragment.usingControllerImageView: View?
    get() = viewById(R.id.usingControllerImageView)

val Fragment.usingControllerTextView: TextView?
    get() = viewById(R.id.usingControllerTextView)
