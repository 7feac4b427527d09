// Stand-in for Chromium's content layer public API (org.chromium.content_public.browser): the
// parameters of one navigation.
package org.chromium.content_public.browser;

public class LoadUrlParams {
    private final String url;
    private boolean shouldReplaceCurrentEntry;
    private int userAgentOverrideOption;

    public LoadUrlParams(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** When true the navigation replaces the current history entry instead of adding one. */
    public void setShouldReplaceCurrentEntry(boolean shouldReplaceCurrentEntry) {
        this.shouldReplaceCurrentEntry = shouldReplaceCurrentEntry;
    }

    public boolean getShouldReplaceCurrentEntry() {
        return shouldReplaceCurrentEntry;
    }

    /** 0 inherit, 1 false, 2 true: whether the user agent override applies to this load. */
    public void setOverrideUserAgent(int userAgentOverrideOption) {
        this.userAgentOverrideOption = userAgentOverrideOption;
    }
}
