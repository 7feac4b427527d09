// Stand-in for Chromium's content layer public API (org.chromium.content_public.browser): the
// session history of a WebContents and the navigations on it.
package org.chromium.content_public.browser;

public interface NavigationController {
    void loadUrl(LoadUrlParams params);

    void reload(boolean checkForRepost);

    /** Drops every entry except the current one. */
    void clearHistory();

    /** Switches the user agent; with reloadOnChange a change reloads the current page. */
    void setUseDesktopUserAgent(boolean override, boolean reloadOnChange);

    boolean canGoBack();

    void goBack();

    boolean canGoForward();

    void goForward();

    NavigationHistory getNavigationHistory();
}
