/*
 * Shows a web page whose address the presenter supplies through loadUrl, and reports HTTP error
 * responses to the presenter. The web view client is set in onViewCreated, so errors from later
 * loads reach the presenter. The proceed button only forwards its click to the presenter, and back
 * navigation goes to the activity.
 */
package com.bravebex.onboarding.fragments

import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.bravebex.main.BaseMvpFragment
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.MarketingPresenter
import com.bravebex.onboarding.views.MarketingView

class MarketingFragment : BaseMvpFragment<MarketingView, MarketingPresenter>(), MarketingView {
    override val baseView: MarketingFragment = this
    override val contentResId: Int = R.layout.fragment_marketing

    companion object {
        fun newInstance(): MarketingFragment = MarketingFragment()
    }

    override fun createPresenter(): MarketingPresenter = MarketingPresenter()

    override fun showProgress() {
    }

    override fun hideProgress() {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<WebView>(R.id.webView)!!.apply {
            webViewClient = object : WebViewClient() {
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onReceivedHttpError(view: WebView, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    // A null request makes the safe call yield null, and toString() then passes
                    // the text "null" to the presenter.
                    presenter.onError(request?.url.toString())
                }
            }
        }

        this.view!!.findViewById<Button>(R.id.proceedButtonView)!!.setOnClickListener { presenter.onProceedButtonClick() }
    }

    override fun loadUrl(url: String) {
        // A missing web view makes this a no-op, but calling it when the fragment has no view
        // throws because of view!!.
        view!!.findViewById<WebView>(R.id.webView)?.loadUrl(url)
    }

    override fun onBack() {
        baseActivity.onBackPressed()
    }
}
