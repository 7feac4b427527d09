/*
 * Shows the controller tutorial screen and forwards its three button clicks to
 * QrTutorialPresenter. The presenter answers through the view methods, either going back through
 * the host activity or opening the controller page in a browser. Progress display is a no-op here.
 */
package com.bravebex.onboarding.fragments

import android.os.Bundle
import android.support.v7.widget.AppCompatImageButton
import android.view.View
import android.widget.Button
import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.QrTutorialPresenter
import com.bravebex.onboarding.views.QrTutorialView
import org.jetbrains.anko.browse

class QrTutorialFragment : BaseMvpFragment<QrTutorialView, QrTutorialPresenter>(), QrTutorialView {
    override val baseView = this

    override val contentResId: Int
        get() = R.layout.fragment_tutorial_bravebex_controller

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun createPresenter() = QrTutorialPresenter()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        getView()!!.findViewById<Button>(R.id.skipView)!!.apply {
            setOnClickListener {
                presenter.onSkipClick()
            }
        }

        getView()!!.findViewById<AppCompatImageButton>(R.id.closeButtonView)!!.apply {
            setOnClickListener {
                presenter.onCloseClick()
            }
        }

        getView()!!.findViewById<Button>(R.id.tellMeHowButtonView)!!.apply {
            setOnClickListener {
                presenter.onTellMeHowButtonClick()
            }
        }
    }

    /**
     * Delegates to the activity's back handling, so closing behaves like pressing the system back
     * key.
     */
    override fun onBack() = baseActivity.onBackPressed()

    override fun showControllerPage() {
        // The false argument tells Anko's browse not to start a new task, so the page opens from
        // the current activity's task.
        baseActivity.browse("http://launcher.example/controller.html", false)
    }

    companion object {
        fun newInstance(): QrTutorialFragment {
            return QrTutorialFragment()
        }
    }
}
