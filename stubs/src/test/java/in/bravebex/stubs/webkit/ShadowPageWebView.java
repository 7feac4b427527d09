package in.bravebex.stubs.webkit;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Stands in for the host's WebView page engine (registered in robolectric.properties). An http(s)
 * load enters the history and then, on the main looper as a real engine reports, calls the
 * clients' page-started, progress 100, received-title (the URL, as for a page without a title) and
 * page-finished callbacks. A {@code javascript:} URL is run by nothing and keeps the page's URL.
 * It fetches and draws no page.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            return;
        }
        super.loadUrl(url, additionalHttpHeaders);
        if (url.startsWith("http://") || url.startsWith("https://")) {
            pushEntryToHistory(url);
            new Handler(Looper.getMainLooper()).post(() -> {
                WebViewClient client = getWebViewClient();
                WebChromeClient chrome = getWebChromeClient();
                if (client != null) {
                    client.onPageStarted(view, url, null);
                }
                if (chrome != null) {
                    chrome.onProgressChanged(view, 100);
                    chrome.onReceivedTitle(view, url);
                }
                if (client != null) {
                    client.onPageFinished(view, url);
                }
            });
        }
    }
}
