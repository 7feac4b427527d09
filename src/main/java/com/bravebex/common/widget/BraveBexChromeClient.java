/*
 * Chrome client for the browser view that turns JavaScript alert and confirm dialogs into EventBus
 * events and reports page changes. Each dialog is posted with its JsResult so that a subscriber
 * can answer it. If nobody listens for that event type, the dialog is cancelled at once. The
 * arrival of a page title serves as the page-changed signal: the optional listener gets the
 * current URL, and an open-URL result event is posted. The remaining callbacks only log and fall
 * back to the default behaviour.
 */
package com.bravebex.common.widget;

import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bravebex.common.components.IWebBrowserPageListener;
import com.bravebex.common.events.BrowserResultEvent;
import com.bravebex.common.events.JSAlertEvent;
import com.bravebex.common.events.JSConfirmEvent;
import com.bravebex.common.utils.HLog;

import de.greenrobot.event.EventBus;

public class BraveBexChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    protected EventBus mEventBus = EventBus.getDefault();
    private IWebBrowserPageListener listener;

    public BraveBexChromeClient(IWebBrowserPageListener webBrowserPageListener){
        listener = webBrowserPageListener;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        HLog.d(getClass().getCanonicalName(), consoleMessage.toString());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        HLog.d(getClass().getCanonicalName(), "onCompletion");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        HLog.d(getClass().getCanonicalName(), "onPrepared");
    }

    @Override
    public boolean onJsAlert(



            WebView view,
            String url,
            String message,
            JsResult result) {

        // Returning true below tells the WebView that the dialog is handled here, so something
        // must settle the JsResult. A subscriber owns it when one exists; otherwise it is
        // cancelled so that the page's alert() call returns instead of waiting.
        if (mEventBus.hasSubscriberForEvent(JSAlertEvent.class)) {
            mEventBus.post(new JSAlertEvent(url, message, result));
        } else {
            result.cancel();
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        if (mEventBus.hasSubscriberForEvent(JSConfirmEvent.class)) {
            mEventBus.post(new JSConfirmEvent(url, message, result));
        } else {
            // Cancelling makes the page's confirm() evaluate to false.
            result.cancel();
        }
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        // The listener may be null, since the view's first chrome client is built before any
        // listener is set. The event below is posted either way.
        if(listener != null)
            listener.onPageChangedEvent(view.getUrl());
        EventBus.getDefault().post(new BrowserResultEvent(BrowserResultEvent.RESULT_OPEN_URL, view.getUrl()));
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        HLog.d("onShowCustomView", view.getClass().toString());
        super.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        HLog.d("onHideCustomView", "some");
        super.onHideCustomView();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        HLog.d("onCreateWindow", view.getClass().toString());
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }
}
