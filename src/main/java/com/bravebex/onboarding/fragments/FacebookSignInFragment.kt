/*
 * Shows an in-app web page that loads the authorisation address from SocialConstants with
 * JavaScript turned on, and reports the URL of every page that starts loading to the presenter.
 * The screen switches between two states: the progress bar is shown while a page loads, and the
 * web view is shown once a page has finished. The web view is set up in onViewCreated because
 * updateBrowser and both progress methods read the fragment's view with a non-null assertion, so
 * they throw if no view exists.
 */
package com.bravebex.onboarding.fragments

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.bravebex.main.BaseMvpFragment
import com.bravebex.main.setVisible
import com.bravebex.onboarding.R
import com.bravebex.onboarding.presenters.FacebookSignInPresenter
import com.bravebex.onboarding.views.FacebookSignInView
import `in`.bravebex.social.data.SocialConstants

class FacebookSignInFragment : BaseMvpFragment<FacebookSignInView, FacebookSignInPresenter>(), FacebookSignInView {
    override val baseView: FacebookSignInFragment = this
    override val contentResId: Int = R.layout.fragment_signin_browser

    companion object {

        fun newInstance(): FacebookSignInFragment = FacebookSignInFragment()
    }

    override fun createPresenter(): FacebookSignInPresenter = FacebookSignInPresenter()

    override val title: CharSequence get() = getString(R.string.signin_browser_title)

    override fun needToolbar(): Boolean = true

    override fun needsUpButton(): Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading is asynchronous, so calling showProgress right away hides the still-blank web
        // view until the first page finishes.
        updateBrowser()
        showProgress()
    }

    override fun onStop() {
        hideKeyBoardIfOptions()
        super.onStop()
    }

    override fun onBack() {
        baseActivity.onBackPressed()
    }

    override fun showProgress() {
        // Progress bar and web view are always given opposite visibility; hideProgress does the
        // reverse.
        view!!.findViewById<ProgressBar>(R.id.progressLayout)?.setVisible(true)
        view!!.findViewById<WebView>(R.id.webView)?.setVisible(false)
    }

    override fun hideProgress() {
        view!!.findViewById<ProgressBar>(R.id.progressLayout)?.setVisible(false)
        view!!.findViewById<WebView>(R.id.webView)?.setVisible(true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun updateBrowser() {
        val webView = view!!.findViewById<WebView>(R.id.webView)!!
        webView.loadUrl(SocialConstants.getAuthUrl())

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Every URL that starts loading is passed to the presenter before the spinner is
                // shown.
                presenter.onPageLoaded(url)
                showProgress()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The web view appears only when a page finishes, so a page that never finishes
                // leaves the spinner up.
                hideProgress()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
        }
    }
}
