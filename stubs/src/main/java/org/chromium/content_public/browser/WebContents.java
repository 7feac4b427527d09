// Stand-in for Chromium's content layer public API (org.chromium.content_public.browser): the
// contents of one tab. The stand-in implementation is
// org.chromium.content.browser.webcontents.WebContentsImpl.
package org.chromium.content_public.browser;

import org.chromium.ui.base.EventForwarder;

public interface WebContents {
    /** False once the contents were destroyed. */
    boolean isReady();

    NavigationController getNavigationController();

    /** The URL of the current history entry, or null before the first navigation. */
    String getLastCommittedUrl();

    /** The URL shown for the current page, or null before the first navigation. */
    String getVisibleUrl();

    /** The page title; with no page engine it is the visible URL. */
    String getTitle();

    void suspendAllMediaPlayers();

    /** Selects everything in the focused field. */
    void selectAll();

    /** Replaces the selection with {@code word}. */
    void replace(String word);

    void collapseSelection();

    EventForwarder getEventForwarder();

    void addObserver(WebContentsObserver observer);

    void removeObserver(WebContentsObserver observer);
}
