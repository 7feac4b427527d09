// Stand-in for Chromium's content layer public API (org.chromium.content_public.browser): receives
// what happens in a WebContents. Calls arrive on the UI thread, after the call that caused them has
// returned.
package org.chromium.content_public.browser;

public abstract class WebContentsObserver {
    /** A navigation to {@code url} started loading. */
    public void didStartLoading(String url) {
    }

    /** {@code url} is now the committed (and visible) URL. */
    public void didFinishNavigation(String url) {
    }

    /** The session history changed (entries added, dropped, or the current index moved). */
    public void navigationEntriesChanged() {
    }

    /** Load progress of the current navigation, from 0 to 1. */
    public void loadProgressChanged(double progress) {
    }

    /** Loading of {@code url} ended. */
    public void didStopLoading(String url) {
    }
}
