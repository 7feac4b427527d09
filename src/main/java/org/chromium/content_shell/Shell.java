/*
 * Wraps one native shell and its web contents in a FrameLayout, and forwards navigation,
 * scrolling, JavaScript, paste and media calls to the ContentViewCore and NavigationController it
 * builds. Setup runs in a fixed order: initialize stores the native pointer and window,
 * setContentViewRenderView attaches the shared render view, and then native calls
 * initFromNativeTabContents, which creates the view stack and fetches the navigation controller. A
 * URL requested before that point is kept in initialUrl and replayed once init is done. Native
 * callbacks update the loading and fullscreen state and pass each change to an optional
 * ShellChangesListener.
 */
package org.chromium.content_shell;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bravebex.common.utils.HLog;

import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;
import org.chromium.content.browser.ContentVideoViewEmbedder;
import org.chromium.content.browser.ContentView;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.content.browser.RenderCoordinates;
import org.chromium.content.browser.SelectionPopupController;
import org.chromium.content.browser.input.ImeAdapter;
import org.chromium.content_public.browser.ActionModeCallbackHelper;
import org.chromium.content_public.browser.LoadUrlParams;
import org.chromium.content_public.browser.NavigationController;
import org.chromium.content_public.browser.NavigationHistory;
import org.chromium.content_public.browser.WebContents;
import org.chromium.ui.base.WindowAndroid;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class implements a simple shell some basic WebView like features.
 */
@JNINamespace("content")
public class Shell extends FrameLayout {

    // Native pointer to C++ Shell object.
    private long nativeShell;

    /**
     * Null until initFromNativeTabContents runs; onNativeDestroyed, onResume, onPause and
     * getContentView use it without a null check, so they need init first.
     */
    private ContentViewCore contentViewCore;
    private ContentViewRenderView contentViewRenderView;
    private WindowAndroid window;

    private ShellViewAndroidDelegate viewAndroidDelegate;
    /**
     * Null until init; most navigation methods check it and do nothing while it is null.
     */
    private NavigationController navigationController;

    // True if the current page is in fullscreen mode.
    private boolean isFullscreen;

    // True if an onload event is in progress.
    private boolean loading;

    /**
     * Holds a URL asked for while navigationController was still null; initFromNativeTabContents
     * loads it with forceClear, and any loadUrl that reaches the controller clears it.
     */
    private String  initialUrl = null;
    /**
     * Guards the animated scroll: scrollContentBy drops calls while this is true, so only one
     * animation runs at a time.
     */
    public boolean isScrolling = false;

    /**
     * The default here is true, but ShellManager.showShell overwrites it through
     * setUseDesktopUserAgent as soon as the shell is shown.
     */
    public boolean isUseDesktopUserAgent = true;

    private WebContents webContents;

    /**
     * May be null; every callback checks it before forwarding.
     */
    private ShellChangesListener shellChangesListener = null;

    /**
     * Passing null detaches the current render view (ShellManager.removeShell does this). A
     * non-null view is added as a full-size child, and the field is updated in both cases.
     */
    public void setContentViewRenderView(ContentViewRenderView contentViewRenderView) {
        HLog.d("Shell", "setContentViewRenderView " );
        if (contentViewRenderView == null) {
            if (this.contentViewRenderView != null) {
                removeView(this.contentViewRenderView);
            }
        } else {
            addView(contentViewRenderView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }
        this.contentViewRenderView = contentViewRenderView;
        HLog.d("Shell", "setContentViewRenderView end");
    }

    /**
     * Only builds the view; initialize must be called before any native work.
     */
    public Shell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Initializes from a native instance.
     * @param nativeShell The initial native Shell object.
     * @param window The initial WindowAndroid instance.
     */
    public void initialize(
            long nativeShell, WindowAndroid window) {
        HLog.d("Shell", "initialize");
        // A nonzero pointer marks the shell as live; close and isDestroyed read it.
        this.nativeShell = nativeShell;
        this.window = window;
    }

    /**
     * Does nothing once onNativeDestroyed has zeroed the pointer.
     */
    public void close() {
        if (nativeShell != 0) {
            nativeCloseShell(nativeShell);
        }
    }

    /**
     * Clears the window and pointer before destroying the ContentViewCore, so isDestroyed returns
     * true from here on.
     */
    @CalledByNative
    private void onNativeDestroyed() {
        window = null;
        nativeShell = 0;
        contentViewCore.destroy();
    }

    public boolean isDestroyed() {
        return nativeShell == 0;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    protected void onFinishInflate() {
        HLog.d("Shell", "onFinishInflate()");
        super.onFinishInflate();
    }

    /**
     * Loads the url; a missing scheme is filled in with "http://".
     * @param url The URL to load.
     */
    public boolean loadUrl(String url) {
        return loadUrl(url, false);
    }

    /**
     * forceClear replaces the current history entry and clears the history list; it also forces a
     * new load even for the same URL.
     */
    public boolean loadUrl(String url, boolean forceClear) {
        return loadUrl(url, forceClear, false);
    }

    public boolean loadUrl(String url, boolean forceClear, boolean forcedReload) {
        if (url == null) return false;
        HLog.d("Shell", "loadUrl " + url + " initialUrl: " + initialUrl + "  isUseDesktopUserAgent: " + isUseDesktopUserAgent);
        if(navigationController != null) {
            initialUrl = null;
            if(forcedReload || forceClear || webContents == null || !TextUtils.equals(url, webContents.getLastCommittedUrl())) {
                LoadUrlParams loadParams = new LoadUrlParams(sanitizeUrl(url));
                // The current entry is replaced and the history is cleared, so the new page has no
                // earlier entries to go back to.
                if(forceClear) {
                    loadParams.setShouldReplaceCurrentEntry(true);
                    navigationController.clearHistory();
                }
                // The desktop flag is pushed to the controller, with reload on change, before the
                // load starts, so the new navigation uses the current setting.
                loadParams.setOverrideUserAgent(2);
                navigationController.setUseDesktopUserAgent(isUseDesktopUserAgent, true);
                navigationController.loadUrl(loadParams);
                // Clearing focus and then requesting it again gives input focus back to the page
                // view after each new load.
                contentViewCore.getContainerView().clearFocus();
                contentViewCore.getContainerView().requestFocus();
                return true;
            } else {
                HLog.d("Shell", "loadUrl reload");
                navigationController.reload(true);
                return false;
            }
        }
        initialUrl = url;
        return false;
    }

    public static String sanitizeUrl(String url) {
        if (url == null) return url;
        if (url.startsWith("www.") || !url.contains(":")) {
            url = "http://" + url;
        }
        return url;
    }

    @CalledByNative
    private void onUpdateUrl(String url) {
        if(shellChangesListener != null) {
            shellChangesListener.onUpdateUrl(url);
        }
        // Pushes the stored desktop flag to the controller again, with reload on change, on every
        // URL update.
        setUseDesktopUserAgent(this.isUseDesktopUserAgent, true);
    }

    @CalledByNative
    private void onLoadProgressChanged(double progress) {
        if(shellChangesListener != null) {
            shellChangesListener.onLoadProgressChanged(progress);
        }
    }

    @CalledByNative
    private void onPlatformSetTitle(String title) {
        HLog.d("Shell", "onPlatformSetTitle: " + title);
    }

    /**
     * Records the fullscreen state and notifies the listener.
     */
    @CalledByNative
    private void toggleFullscreenModeForTab(boolean enterFullscreen) {
        // Native reads this value back through isFullscreenForTabOrPending.
        isFullscreen = enterFullscreen;
        if(shellChangesListener != null) {
            shellChangesListener.onFullscreenChanged(enterFullscreen);
        }
    }

    /**
     * Returns if the current tab is in fullscreen mode.
     */
    @CalledByNative
    private boolean isFullscreenForTabOrPending() {
        return isFullscreen;
    }

    @CalledByNative
    private void setIsLoading(boolean loading) {
        // This is the value isLoading returns.
        this.loading = loading;
        if(shellChangesListener != null) {
            shellChangesListener.onLoadingChanged(loading);
        }
    }

    public ShellViewAndroidDelegate getViewAndroidDelegate() {
        return viewAndroidDelegate;
    }

    /**
     * Initializes the shell from the native web contents.
     */
    @CalledByNative
    private void initFromNativeTabContents(WebContents webContents) {
        Context context = getContext();
        HLog.d("Shell", "initFromNativeTabContents, initialUrl: " + initialUrl + "  isUseDesktopUserAgent: " + isUseDesktopUserAgent);

        // Builds the view stack in order: the ContentViewCore, its ContentView, and a delegate
        // that wraps that view. The window must already have been set by initialize.
        contentViewCore = new ContentViewCore(context, "");

        ContentView cv = ContentView.createContentView(context, contentViewCore);
        viewAndroidDelegate = new ShellViewAndroidDelegate(cv);
        contentViewCore.initialize(viewAndroidDelegate,
                cv, webContents, window);

        // This subclass turns off floating action mode. It is installed through the testing setter
        // and paired with the empty action mode callback below.
        SelectionPopupController controller =
                new SelectionPopupController(
                        context, window, webContents, new View(context), new RenderCoordinates()) {
                    @Override
                    public boolean supportsFloatingActionMode() {
                        return false;
                    }
                };
        contentViewCore.setSelectionPopupControllerForTesting(controller);
        contentViewCore.setActionModeCallback(defaultActionCallback());

        // Once navigationController is set, loadUrl starts real navigations instead of only
        // caching the URL.
        this.webContents = contentViewCore.getWebContents();
        navigationController = this.webContents.getNavigationController();
        navigationController.setUseDesktopUserAgent(isUseDesktopUserAgent, true);

        // ShellManager.showShell adds this shell to its parent before native calls this method,
        // and at that point it skips onShow because the core was still null. This branch therefore
        // shows the core in that flow.
        if (getParent() != null) {
            contentViewCore.onShow();
        }

        // Reports a URL that is already visible to the listener right away.
        if (this.webContents.getVisibleUrl() != null) {
            onUpdateUrl(this.webContents.getVisibleUrl());
        }
        addView(cv, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        cv.requestFocus();
        // contentViewRenderView must be non-null here; ShellManager.showShell sets it before this
        // callback runs.
        contentViewRenderView.setCurrentContentViewCore(contentViewCore);

        if (initialUrl != null) {
            // Replays the early URL with forceClear, so it becomes the only history entry; loadUrl
            // itself clears initialUrl.
            loadUrl(initialUrl, true);
        }

        ImeAdapter imeAdapter = contentViewCore.getImeAdapter();
        if(imeAdapter != null) {
            // Only focus on an editable node reaches the listener; focus on other nodes is
            // ignored.
            imeAdapter.setNodeFocusListener(isActiveNodeEditable -> {
                if(isActiveNodeEditable) {
                    if (shellChangesListener != null) {
                        shellChangesListener.onEditableFieldFocused();
                    }
                }
            });
        }
    }

    private ActionMode.Callback defaultActionCallback() {
        return ActionModeCallbackHelper.EMPTY_CALLBACK;
    }

    @CalledByNative
    public ContentVideoViewEmbedder getContentVideoViewEmbedder() {
        // Only the overlay video mode of the render view is switched; the other two callbacks do
        // nothing.
        return new ContentVideoViewEmbedder() {
            @Override
            public void enterFullscreenVideo(View view, boolean isVideoLoaded) {
                if (contentViewRenderView != null) contentViewRenderView.setOverlayVideoMode(true);
            }

            @Override
            public void exitFullscreenVideo() {
                if (contentViewRenderView != null) contentViewRenderView.setOverlayVideoMode(false);
            }

            @Override
            public void fullscreenVideoLoaded() { /* No - op. */ }

            @Override
            public void setSystemUiVisibility(boolean enterFullscreen) { /* No - op. */ }
        };
    }

    @CalledByNative
    private void enableUiControl(int control, boolean is_enabled) {
        if(shellChangesListener != null) {
            shellChangesListener.onEnableUiControlChanged(control, is_enabled);
        }
    }

    public ViewGroup getContentView() {
        return contentViewCore.getContainerView();
    }

    public ContentViewCore getContentViewCore() {
        return contentViewCore;
    }

    public WebContents getWebContents() {
        return webContents;
    }

    public boolean getUseDesktopUserAgent() {
        return isUseDesktopUserAgent;
    }

    /**
     * Stores the flag even before init, and initFromNativeTabContents applies it later; with a
     * controller present, the flag is applied right away.
     */
    public void setUseDesktopUserAgent(boolean override, boolean reloadOnChange) {
        HLog.d("Shell", "setUseDesktopUserAgent " + override + "  " + reloadOnChange);
        isUseDesktopUserAgent = override;
        if(navigationController != null) {
            navigationController.setUseDesktopUserAgent(isUseDesktopUserAgent, reloadOnChange);
        }
    }

    /**
     * Shows the core before resuming it; onPause undoes this in the reverse order.
     */
    public void onResume() {
        contentViewCore.onShow();
        contentViewCore.onResume();
    }

    public void onPause() {
        contentViewCore.onPause();
        contentViewCore.onHide();
    }

    public void suspendAllMediaPlayers() {
        WebContents webContents = getWebContents();
        // Skipped when the contents are missing or not ready.
        if (webContents != null && webContents.isReady()) {
            webContents.suspendAllMediaPlayers();
        }
    }

    private static native void nativeCloseShell(long shellPtr);

    /**
     * Posts to the view's message queue and runs the script by loading a javascript: URL through
     * the controller. No result is returned, and the call is dropped if the controller is still
     * null when the runnable runs.
     */
    public void evaluateJavaScript(String javascript) {
        post(() -> {
            if (navigationController != null) {
                navigationController.loadUrl(new LoadUrlParams("javascript:" + javascript));
            }
        });
    }

    public ShellChangesListener getShellChangesListener() {
        return shellChangesListener;
    }

    public void setShellChangesListener(ShellChangesListener shellChangesListener) {
        this.shellChangesListener = shellChangesListener;
    }

    /**
     * With animation, a 50 ms ViewPropertyAnimator without property targets supplies a fraction
     * from 0 to 1. Each update scrolls by the distance times the change since the last update. For
     * example, distanceY 300 with updates at 0.25, 0.6 and 1.0 scrolls 75, 105 and 120, which adds
     * up to 300. isScrolling is set before posting, so calls made before the animation starts are
     * dropped; it is cleared on end or cancel. Without animation, the scroll happens at once on
     * the calling thread.
     */
    public void scrollContentBy(float distanceX, float distanceY, boolean useAnimate) {
        if(isScrolling) return;
        if(useAnimate) {
            isScrolling = true;
            post(() -> {
                animate()
                        .setDuration(50)
                        .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            // Kept per listener, so each animation starts its deltas from 0.
                            float lastValue = 0;

                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float newValue = (float) animation.getAnimatedValue();
                                float delta = newValue - lastValue;
                                lastValue = newValue;

                                contentViewCore.scrollBy(distanceX * delta, distanceY * delta);
                            }
                        })
                        .setListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                isScrolling = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                isScrolling = false;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                isScrolling = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        })
                        .start();
            });

        } else {
            contentViewCore.scrollBy(distanceX, distanceY);
        }
    }


    public void forward() {
        if(navigationController != null && navigationController.canGoForward()) {
            navigationController.goForward();
        }
    }

    public void back() {
        if(navigationController != null && navigationController.canGoBack()) {
            navigationController.goBack();
        }
    }

    public void reload() {
        if(navigationController != null) {
            // The same reload call that loadUrl uses when a URL is repeated.
            navigationController.reload(true);
        }
    }

    @Nullable
    public NavigationHistory getNavigationHistory() {
        // Null before init.
        return navigationController != null ? navigationController.getNavigationHistory() : null;
    }

    public void clearHistory() {
        if (navigationController != null) {
            navigationController.clearHistory();
        }
    }

    public void addJavascriptInterface(@NotNull Object object, @NotNull String name) {
        if(contentViewCore != null) {
            // Turns on interface inspection before the object is added; does nothing before init.
            contentViewCore.setAllowJavascriptInterfacesInspection(true);
            contentViewCore.addJavascriptInterface(object, name);
        }
    }

    /**
     * With non-null text, the whole content of the focused field is selected and replaced, the
     * selection is collapsed, and a synthetic key press is sent. With null text, only the focus is
     * reset. Nothing happens while the contents are missing or not ready.
     */
    public void pasteAsPlainText(@Nullable String text) {
        WebContents webContents = getWebContents();
        if (webContents != null && webContents.isReady()) {
            ImeAdapter imeAdapter = contentViewCore.getImeAdapter();
            if (text != null) {
                webContents.selectAll();
                webContents.replace(text);
                webContents.collapseSelection();
                if (imeAdapter != null) {
                    imeAdapter.sendSyntheticKeyPress(80, 6);
                }
            }
            resetNodeFocus();
        }
    }

    public void resetNodeFocus() {
        // Blurs the active element unless it is the body; this runs later, posted through
        // evaluateJavaScript.
        evaluateJavaScript("(function(){if (document.activeElement != document.body) document.activeElement.blur();})();");
    }

    @Nullable
    public String getTitle() {
        // Null before init.
        return webContents == null ? null : webContents.getTitle();
    }

    @Nullable
    public String getVisibleUrl() {
        return webContents == null ? null : webContents.getVisibleUrl();
    }
}
