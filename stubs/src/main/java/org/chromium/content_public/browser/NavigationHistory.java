// Stand-in for Chromium's content layer public API (org.chromium.content_public.browser): a
// snapshot of the session history (its URLs and the current index).
package org.chromium.content_public.browser;

import java.util.ArrayList;
import java.util.List;

public class NavigationHistory {
    private final List<String> urls;
    private final int currentEntryIndex;

    /** A copy of {@code urls}, oldest first, with the index of the current one (-1 for none). */
    public NavigationHistory(List<String> urls, int currentEntryIndex) {
        this.urls = new ArrayList<>(urls);
        this.currentEntryIndex = currentEntryIndex;
    }

    public int getEntryCount() {
        return urls.size();
    }

    public int getCurrentEntryIndex() {
        return currentEntryIndex;
    }
}
