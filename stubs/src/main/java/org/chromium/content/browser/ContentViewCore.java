// Stand-in for Chromium's content layer (org.chromium.content.browser.ContentViewCore): ties a
// WebContents to the Android view that shows it. No page engine: scrolling moves the container
// view's scroll position, JavaScript interfaces are only kept, and visibility is only recorded.
package org.chromium.content.browser;

import android.content.Context;
import android.view.ActionMode;
import android.view.ViewGroup;

import org.chromium.content.browser.input.ImeAdapter;
import org.chromium.content.browser.webcontents.WebContentsImpl;
import org.chromium.content_public.browser.WebContents;
import org.chromium.ui.base.ViewAndroidDelegate;
import org.chromium.ui.base.WindowAndroid;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewCore {
    private final Context context;
    private ViewGroup containerView;
    private WebContents webContents;
    private WindowAndroid window;
    private ImeAdapter imeAdapter;
    private SelectionPopupController selectionPopupController;
    private ActionMode.Callback actionModeCallback;
    private boolean allowJavascriptInterfacesInspection;
    private final Map<String, Object> javascriptInterfaces = new LinkedHashMap<>();
    private boolean shown;
    private boolean resumed;

    public ContentViewCore(Context context, String productVersion) {
        this.context = context;
    }

    /**
     * The container is the delegate's view (falling back to {@code contentView}); the web contents'
     * input events go to it.
     */
    public void initialize(ViewAndroidDelegate viewDelegate, ContentView contentView,
            WebContents webContents, WindowAndroid window) {
        ViewGroup delegateView = viewDelegate != null ? viewDelegate.getContainerView() : null;
        this.containerView = delegateView != null ? delegateView : contentView;
        this.webContents = webContents;
        this.window = window;
        this.imeAdapter = new ImeAdapter(containerView);
        if (webContents instanceof WebContentsImpl) {
            ((WebContentsImpl) webContents).setContainerView(containerView);
        }
    }

    public void setSelectionPopupControllerForTesting(SelectionPopupController controller) {
        this.selectionPopupController = controller;
    }

    public void setActionModeCallback(ActionMode.Callback callback) {
        this.actionModeCallback = callback;
    }

    public WebContents getWebContents() {
        return webContents;
    }

    public ViewGroup getContainerView() {
        return containerView;
    }

    public ImeAdapter getImeAdapter() {
        return imeAdapter;
    }

    public void onShow() {
        shown = true;
    }

    public void onHide() {
        shown = false;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /** Destroys the web contents too. */
    public void destroy() {
        if (webContents instanceof WebContentsImpl) {
            ((WebContentsImpl) webContents).destroy();
        }
        javascriptInterfaces.clear();
        shown = false;
        resumed = false;
    }

    /** Scrolls the page by the given pixels; the scroll position never goes above the top/left. */
    public void scrollBy(float dx, float dy) {
        if (containerView == null) {
            return;
        }
        int x = Math.max(0, containerView.getScrollX() + Math.round(dx));
        int y = Math.max(0, containerView.getScrollY() + Math.round(dy));
        containerView.scrollTo(x, y);
    }

    public void setAllowJavascriptInterfacesInspection(boolean allow) {
        this.allowJavascriptInterfacesInspection = allow;
    }

    /** Keeps {@code object} under {@code name}; a later object with the same name replaces it. */
    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }
}
