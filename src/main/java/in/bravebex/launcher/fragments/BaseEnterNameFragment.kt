/*
 * Abstract fragment that inflates the name-entry layout and forwards user input to a
 * BaseEnterNamePresenter, which drives the screen back through the BaseEnterNameView methods
 * implemented here. While the user types, Android calls beforeTextChanged, onTextChanged and
 * afterTextChanged in that order. The presenter therefore clears the error, then recolours the
 * restricted-symbols hint, then enables or disables the OK button. Clicking OK hands the current
 * text to the presenter. Every view callback dereferences the fragment's view with !!, so it must
 * only run while that view exists.
 */
package `in`.bravebex.launcher.fragments

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.setVisible
import `in`.bravebex.launcher.presenters.BaseEnterNamePresenter
import `in`.bravebex.launcher.views.BaseEnterNameView
import `in`.bravebex.launchers.base.R
import kotlinx.android.synthetic.main.fragment_enter_name.view.*

abstract class BaseEnterNameFragment<K : BaseEnterNameView, T : BaseEnterNamePresenter<K>> : BaseMvpFragment<K, T>(), BaseEnterNameView {

    override val contentResId: Int = R.layout.fragment_enter_name

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The text is read when the click happens, so the presenter gets whatever the field holds
        // at the moment OK is pressed.
        this@BaseEnterNameFragment.view!!.okButton.setOnClickListener { presenter.onOkButtonClick(this@BaseEnterNameFragment.view!!.nameEditText.text.toString()) }
        this@BaseEnterNameFragment.view!!.nameEditText.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable) {
                presenter.onNameChangedAfter(this@BaseEnterNameFragment.view!!.nameEditText.text.toString())
            }

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
                presenter.onNameChangedBefore()
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence is skipped, so the symbol hint keeps its previous colour.
                sequence?.let { presenter.onNameChanged(it.toString()) }
            }
        })
    }


    override fun showProgress() {
        view!!.progressView.setVisible(true)
        view!!.verifyingTextView.setVisible(true)
        view!!.errorTextView.setVisible(false)
    }

    override fun hideProgress() {
        view!!.progressView.setVisible(false)
        view!!.verifyingTextView.setVisible(false)
        view!!.errorTextView.setVisible(false)
    }

    override fun showError(message: String) {
        view!!.errorTextView?.let {
            it.text = message
            it.setVisible(true)
        }
    }

    override fun hideError() {
        view!!.errorTextView?.let {
            it.text = ""
            it.setVisible(false)
        }
    }

    override fun finishActivity() {
        baseActivity.finish()
    }

    override fun setConfirmationButtonEnable(isEnable: Boolean) {
        view!!.okButton.isEnabled = isEnable
    }

    override fun setSymbolsRestrictedHintMarked(isEnable: Boolean) {
        // Uses the error colour when restricted symbols are present and the secondary text colour
        // otherwise.
        view!!.symbolsRestrictedTextView.setTextColor(ContextCompat.getColor(context!!, if (isEnable) R.color.errorTextColor else R.color.textColorSecondary))
    }
}
