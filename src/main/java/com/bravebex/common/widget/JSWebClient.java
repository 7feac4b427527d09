/*
 * WebViewClient that forwards loading callbacks to an optional delegate. After each page finishes,
 * it injects a script that reports input focus through the AndroidBraveBex bridge and caches the
 * touched input in window.__cashedFocusedInput. setTextToFocusedInput later writes text into that
 * element, blurs it and clears the cache.
 */
package com.bravebex.common.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravebex.common.utils.HLog;

import org.json.JSONObject;

public class JSWebClient extends WebViewClient {
    private WebViewClient mListener = null;

    public void setListener(WebViewClient listener) {
        mListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A delegate's answer replaces the default decision entirely.
        if (mListener != null) {
            return mListener.shouldOverrideUrlLoading(view, url);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mListener != null) {
            mListener.onPageStarted(view, url, favicon);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mListener != null) {
            mListener.onPageFinished(view, url);
        }
        super.onPageFinished(view, url);
        // The injected script polls every 2 s, so inputs added after load are hooked too. The
        // full-drive attribute marks hooked inputs, so each one gets its listeners only once even
        // if the script is injected again.
        HLog.i("JSWebClient", "loadUrl");
        // Hooks focus/click on all inputs so the page reports them through AndroidBraveBex
        view.loadUrl("javascript:(function(){function addEvents(inputs) {    for(var i = 0; i < inputs.length; i++) {        var input = inputs[i];        input.addEventListener(\"focus\", function(){               window.__cashedFocusedInput = this;               AndroidBraveBex.onInputFocus();        });        input.addEventListener(\"click\", function(){               window.__cashedFocusedInput = this;               AndroidBraveBex.onInputFocus();        });        input.setAttribute(\"full-drive\", true);    }};setInterval(function(){    var inputs = document.querySelectorAll(\"input:not([full-drive=true])\");    addEvents(inputs);}, 2000);})();");
    }

    public void setTextToFocusedInput(WebView view, String data) {
        // Quote the value as a JS string literal; '%' is escaped since javascript: URLs are percent-decoded
        String quoted = JSONObject.quote(data).replace("%", "\\u0025");
        view.loadUrl("javascript:(function(){  if(window.__cashedFocusedInput != null) {    window.__cashedFocusedInput.value = "
                + quoted
                + ";    if(window.__cashedFocusedInput.blur) window.__cashedFocusedInput.blur();  };  window.__cashedFocusedInput = null;})();");
    }
}
