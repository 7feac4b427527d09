// Stand-in for Chromium's content layer (org.chromium.content.browser.webcontents.WebContentsImpl):
// a tab's contents without a page engine. Navigations record their URL in the session history at
// once and report it to the observers on the main looper: didStartLoading, didFinishNavigation,
// navigationEntriesChanged, loadProgressChanged(1.0), didStopLoading. javascript: URLs run no
// script and change nothing.
package org.chromium.content.browser.webcontents;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.chromium.content.browser.framehost.RenderFrameHostDelegate;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.content_public.browser.NavigationController;
import org.chromium.content_public.browser.NavigationHistory;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_public.browser.WebContentsObserver;
import org.chromium.ui.base.EventForwarder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebContentsImpl implements WebContents, RenderFrameHostDelegate {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<WebContentsObserver> observers = new CopyOnWriteArrayList<>();
    private final EventForwarder eventForwarder = new EventForwarder();
    private final NavigationControllerImpl navigationController = new NavigationControllerImpl();
    private final List<String> entries = new ArrayList<>();
    private int currentIndex = -1;
    private boolean useDesktopUserAgent;
    private boolean destroyed;

    /** The view that input events for this contents go to. */
    public void setContainerView(View containerView) {
        eventForwarder.setContainerView(containerView);
    }

    public void destroy() {
        destroyed = true;
        observers.clear();
        eventForwarder.setContainerView(null);
    }

    @Override
    public boolean isReady() {
        return !destroyed;
    }

    @Override
    public NavigationController getNavigationController() {
        return navigationController;
    }

    @Override
    public synchronized String getLastCommittedUrl() {
        return currentIndex >= 0 ? entries.get(currentIndex) : null;
    }

    @Override
    public String getVisibleUrl() {
        return getLastCommittedUrl();
    }

    @Override
    public String getTitle() {
        return getVisibleUrl();
    }

    @Override
    public void suspendAllMediaPlayers() {
        // No media plays without a page engine.
    }

    @Override
    public void selectAll() {
        // No document, so nothing to select.
    }

    @Override
    public void replace(String word) {
        // No document, so no selection to replace.
    }

    @Override
    public void collapseSelection() {
        // No document, so no selection.
    }

    @Override
    public EventForwarder getEventForwarder() {
        return eventForwarder;
    }

    @Override
    public void addObserver(WebContentsObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    @Override
    public void removeObserver(WebContentsObserver observer) {
        observers.remove(observer);
    }

    /** Reports a load of {@code url} (already committed to the history) to the observers. */
    private void reportLoad(final String url) {
        mainHandler.post(() -> {
            if (destroyed) {
                return;
            }
            for (WebContentsObserver observer : observers) {
                observer.didStartLoading(url);
            }
            for (WebContentsObserver observer : observers) {
                observer.didFinishNavigation(url);
            }
            reportEntriesChangedNow();
            for (WebContentsObserver observer : observers) {
                observer.loadProgressChanged(1.0);
            }
            for (WebContentsObserver observer : observers) {
                observer.didStopLoading(url);
            }
        });
    }

    private void reportEntriesChanged() {
        mainHandler.post(() -> {
            if (!destroyed) {
                reportEntriesChangedNow();
            }
        });
    }

    private void reportEntriesChangedNow() {
        for (WebContentsObserver observer : observers) {
            observer.navigationEntriesChanged();
        }
    }

    private final class NavigationControllerImpl implements NavigationController {
        @Override
        public void loadUrl(LoadUrlParams params) {
            String url = params.getUrl();
            if (destroyed || url == null || url.startsWith("javascript:")) {
                return;
            }
            synchronized (WebContentsImpl.this) {
                if (params.getShouldReplaceCurrentEntry() && currentIndex >= 0) {
                    entries.set(currentIndex, url);
                } else {
                    while (entries.size() > currentIndex + 1) {
                        entries.remove(entries.size() - 1);
                    }
                    entries.add(url);
                    currentIndex++;
                }
            }
            reportLoad(url);
        }

        @Override
        public void reload(boolean checkForRepost) {
            String url = getLastCommittedUrl();
            if (!destroyed && url != null) {
                reportLoad(url);
            }
        }

        @Override
        public void clearHistory() {
            synchronized (WebContentsImpl.this) {
                if (currentIndex < 0) {
                    return;
                }
                String current = entries.get(currentIndex);
                entries.clear();
                entries.add(current);
                currentIndex = 0;
            }
            reportEntriesChanged();
        }

        @Override
        public void setUseDesktopUserAgent(boolean override, boolean reloadOnChange) {
            if (useDesktopUserAgent == override) {
                return;
            }
            useDesktopUserAgent = override;
            if (reloadOnChange) {
                reload(true);
            }
        }

        @Override
        public boolean canGoBack() {
            synchronized (WebContentsImpl.this) {
                return currentIndex > 0;
            }
        }

        @Override
        public void goBack() {
            goToOffset(-1);
        }

        @Override
        public boolean canGoForward() {
            synchronized (WebContentsImpl.this) {
                return currentIndex >= 0 && currentIndex < entries.size() - 1;
            }
        }

        @Override
        public void goForward() {
            goToOffset(1);
        }

        private void goToOffset(int offset) {
            String url;
            synchronized (WebContentsImpl.this) {
                int index = currentIndex + offset;
                if (destroyed || index < 0 || index >= entries.size()) {
                    return;
                }
                currentIndex = index;
                url = entries.get(index);
            }
            reportLoad(url);
        }

        @Override
        public NavigationHistory getNavigationHistory() {
            synchronized (WebContentsImpl.this) {
                return new NavigationHistory(entries, currentIndex);
            }
        }
    }
}
