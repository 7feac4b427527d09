package in.bravebex.stubs.webkit;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Stands in for the host's WebView page engine (registered in robolectric.properties). An http(s)
 * load enters the history and then, on the main looper as a real engine reports, calls the
 * clients' page-started, progress, received-title (the URL, as for a page without a title) and
 * page-finished callbacks (Robolectric's successful page load). A {@code javascript:} URL is run by nothing and keeps the page's URL.
 * It fetches and draws no page.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url.startsWith("javascript:")) {
            return;
        }
        boolean page = url.startsWith("http://") || url.startsWith("https://");
        if (page) {
            performSuccessfulPageLoadClientCallbacks();
        } else {
            performNoPageLoadClientCallbacks();
        }
        super.loadUrl(url, additionalHttpHeaders);
        if (page) {
            pushEntryToHistory(url);
        }
    }
}
