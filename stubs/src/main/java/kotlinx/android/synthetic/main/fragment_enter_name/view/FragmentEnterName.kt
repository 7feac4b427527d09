// Stand-in for the view accessors that the retired kotlin-android-extensions plugin generated for
// layout fragment_enter_name (in.bravebex.launchers.base.R), view variant
// (kotlinx.android.synthetic.main.fragment_enter_name.view): extension properties on a View that
// look the view up among its descendants by id. A missing view throws.
package kotlinx.android.synthetic.main.fragment_enter_name.view

import android.view.View
import android.widget.EditText
import android.widget.TextView
import `in`.bravebex.launchers.base.R

private fun <T : View> View.viewById(id: Int, name: String): T =
        findViewById<T>(id)
                ?: throw NullPointerException("View $name (fragment_enter_name) not found under $this")

val View.okButton: View
    get() = viewById(R.id.okButton, "okButton")

val View.nameEditText: EditText
    get() = viewById(R.id.nameEditText, "nameEditText")

val View.progressView: View
    get() = viewById(R.id.progressView, "progressView")

val View.verifyingTextView: View
    get() = viewById(R.id.verifyingTextView, "verifyingTextView")

val View.errorTextView: TextView
    get() = viewById(R.id.errorTextView, "errorTextView")

val View.symbolsRestrictedTextView: TextView
    get() = viewById(R.id.symbolsRestrictedTextView, "symbolsRestrictedTextView")
