/*
 * Holds at most one active Shell, asks native to create one when needed, and forwards public calls
 * to it. launchShell posts to the UI thread: an existing shell loads the URL, otherwise the URL is
 * cached and native is asked to launch a shell. Native then calls createShell, which removes any
 * active shell and passes the new one to showShell. showShell attaches the shared render view,
 * applies the stored desktop flag and listener, and hands over the cached URL. setWindow must run
 * before createShell because it builds the render view. Many forwarding methods post to the UI
 * thread and check activeShell again, since it may have changed by then.
 */
package org.chromium.content_shell;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.bravebex.common.utils.HLog;

import org.chromium.base.ThreadUtils;
import org.chromium.base.annotations.CalledByNative;
import org.chromium.base.annotations.JNINamespace;
import org.chromium.content.browser.ContentViewCore;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.content_public.browser.NavigationHistory;
import org.chromium.content_public.browser.WebContents;
import org.chromium.ui.base.EventForwarder;
import org.chromium.ui.base.WindowAndroid;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages Shells including the one that is currently displayed.
 */
@JNINamespace("content")
public class ShellManager extends FrameLayout {
    private static final String TAG = "ShellManager";

    private Shell activeShell;

    private ContentViewRenderView contentViewRenderView;
    private WindowAndroid window;

    private String customUserAgent = null;
    /**
     * Set while no shell exists; showShell passes it to the new shell and clears it.
     */
    private String cachedUrl = null;
    /**
     * The down time of the current hover sequence; 0 means no hover is active.
     */
    private long hoverTime = 0;

    /**
     * Pushed into each shell when it is shown, which overrides Shell's own default of true.
     */
    private boolean isUseDesktopUserAgent = false;
    private ShellChangesListener shellChangesListener = null;

    public ShellManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers this instance with native as soon as it is built.
        nativeInit(this);
    }

    /**
     * Each call builds a new render view; createShell asserts that one exists.
     */
    public void setWindow(WindowAndroid window) {
        HLog.d(TAG, "setWindow");

        assert window != null;
        this.window = window;
        contentViewRenderView = new ContentViewRenderView(getContext());
        contentViewRenderView.onNativeLibraryLoaded(window);
    }

    public ContentViewRenderView getContentViewRenderView() {
        return contentViewRenderView;
    }

    public Shell getActiveShell() {
        return activeShell;
    }

    public void launchShell(String startupUrl, boolean forceClear) {
        // Posted so the work runs on the UI thread. For example, with no shell, the URL is cached
        // and native is asked to launch one; with a shell, the URL is loaded directly and the
        // cache is cleared.
        post(() -> {
            ThreadUtils.assertOnUiThread();
            if (activeShell != null) {
                cachedUrl = null;
                activeShell.loadUrl(startupUrl, forceClear);
            } else {
                cachedUrl = startupUrl;
                HLog.d(TAG, "nativeLaunchShell");
                nativeLaunchShell(startupUrl);
            }
        });
    }

    public void setOverlayVideoMode(boolean enabled) {
        if (contentViewRenderView != null) {
            contentViewRenderView.setOverlayVideoMode(enabled);
        }
    }

    @CalledByNative
    private Object createShell(long nativeShellPtr) {
        HLog.d(TAG, "createShell activeShell: " + activeShell);
        assert contentViewRenderView != null;
        Shell shell = new Shell(getContext(), null);
        shell.initialize(nativeShellPtr, window);
        if (activeShell != null) {
            removeShell(activeShell);
        }
        showShell(shell);
        return shell;
    }

    /**
     * The listener and user agent are set before the cached URL is loaded. The cached URL is
     * loaded into the next shell shown and then cleared.
     */
    private void showShell(Shell shell) {
        HLog.d(TAG, "showShell activeShell: " + activeShell + " isUseDesktopUserAgent: " + isUseDesktopUserAgent);
        // The render view is set and the shell is added to its parent first, so the later native
        // init finds both in place.
        shell.setContentViewRenderView(contentViewRenderView);
        addView(shell, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        activeShell = shell;

        activeShell.setUseDesktopUserAgent(isUseDesktopUserAgent, true);
        activeShell.setShellChangesListener(shellChangesListener);

        if (cachedUrl != null) {
            // A new shell has no navigation controller yet, so Shell.loadUrl keeps this URL as its
            // initialUrl and loads it after native init.
            activeShell.loadUrl(cachedUrl);
            cachedUrl = null;
        }

        ContentViewCore contentViewCore = shell.getContentViewCore();
        // The core is null for a shell that has just been created; in that case showing happens in
        // Shell's init instead.
        if (contentViewCore != null) {
            contentViewRenderView.setCurrentContentViewCore(contentViewCore);
            contentViewCore.onShow();
        }
    }

    @CalledByNative
    private void removeShell(@NonNull Shell shell) {
        HLog.d(TAG, "removeShell: " + shell + " activeShell: " + activeShell);

        if (shell == activeShell) {
            activeShell = null;
        }

        if (shell.getParent() != null) {
            ContentViewCore contentViewCore = shell.getContentViewCore();
            if (contentViewCore != null) {
                contentViewCore.onHide();
            }

            shell.setContentViewRenderView(null);
            removeView(shell);
        }
    }

    public void onResume() {
        if (activeShell != null) {
            activeShell.onResume();
        }
    }

    public void onPause() {
        if (activeShell != null) {
            activeShell.onPause();
        }
    }

    /**
     * After this, setWindow must run again before another createShell, since the render view is
     * gone.
     */
    public void destroy() {
        if(activeShell != null) {
            removeShell(activeShell);
        }

        if (contentViewRenderView != null) {
            contentViewRenderView.destroy();
            contentViewRenderView = null;
        }
    }

    /**
     * Sends a down and an up event that share one down time, with both event times at down time
     * plus 100 ms. activeShell is checked again inside the posted code because it may be removed
     * before the code runs.
     */
    public void performContentClick(float x, float y) {
        if(activeShell != null) {
            activeShell.post(()-> {
                if (activeShell == null) return;
                final long downTime = SystemClock.uptimeMillis();
                activeShell.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100 /*eventTime*/,
                        MotionEvent.ACTION_DOWN, x, y, 0 /*metaState*/));
                activeShell.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 100 /*eventTime*/,
                        MotionEvent.ACTION_UP, x, y, 0 /*metaState*/));
            });
        }
    }

    public void scrollContentBy(float distanceX, float distanceY, boolean useAnimate) {
        if(activeShell != null) {
            activeShell.scrollContentBy(distanceX, distanceY, useAnimate);
        }
    }

    @Nullable
    public String getTitle() {
        return activeShell != null ? activeShell.getTitle() : null;
    }

    @Nullable
    public String getVisibleUrl() {
        return activeShell != null ? activeShell.getVisibleUrl() : null;
    }

    @Nullable
    public NavigationHistory getNavigationHistory() {
        return activeShell != null ? activeShell.getNavigationHistory() : null;
    }

    public boolean getUseDesktopUserAgent() {
        // Reads the shell's own flag and returns false when there is no shell, rather than
        // returning the stored field.
        return activeShell != null && activeShell.getUseDesktopUserAgent();
    }

    public void setUseDesktopUserAgent(boolean override, boolean reloadOnChange) {
        // The flag is stored at once so the next shown shell gets it; the shell is updated through
        // a post, and only if one exists now.
        isUseDesktopUserAgent = override;
        HLog.d(TAG, "setUseDesktopUserAgent " + override + "  " + reloadOnChange);
        if(activeShell != null) {
            post(() -> {
                ThreadUtils.assertOnUiThread();
                if (activeShell != null) {
                    activeShell.setUseDesktopUserAgent(override, reloadOnChange);
                }
            });
        }
    }

    public void pasteAsPlainText(@Nullable String text) {
        post(()-> {
            if(activeShell != null) {
                // Any exception from the paste is logged and not rethrown.
                try {
                    activeShell.pasteAsPlainText(text);
                } catch (Exception ex) {
                    HLog.e(TAG, ex);
                }
            }
        });
    }

    private static native void nativeInit(Object instance);

    private static native void nativeLaunchShell(String startupUrl);

    public void evaluateJavaScript(String javascript) {
        if(activeShell != null) {
            activeShell.evaluateJavaScript(javascript);
        }
    }

    public ShellChangesListener getShellChangesListener() {
        return shellChangesListener;
    }

    public void setShellChangesListener(ShellChangesListener shellChangesListener) {
        this.shellChangesListener = shellChangesListener;
        if(activeShell != null) {
            activeShell.setShellChangesListener(shellChangesListener);
        }
    }

    /**
     * Runs as a small hover state machine. With no hover active, any point sends HOVER_ENTER,
     * including non-positive ones. While a hover is active, positive coordinates send HOVER_MOVE,
     * and a zero or negative x or y sends HOVER_EXIT and resets the state. For example, (10,20)
     * enters, (15,25) moves and (0,5) exits.
     */
    public void hoverCursor(float x, float y) {
        if(activeShell != null) {
            WebContents webContents = activeShell.getWebContents();
            if(webContents != null && webContents.isReady()) {
                EventForwarder eventForwarder = webContents.getEventForwarder();
                if(eventForwarder != null) {

                    activeShell.post(()-> {
                        // Non-positive coordinates end an ongoing hover.
                        if(hoverTime == 0 || !(x <= 0 || y <= 0)) {
                            if(hoverTime == 0) {
                                hoverTime = SystemClock.uptimeMillis();
                                eventForwarder.onHoverEvent(MotionEvent.obtain(hoverTime, hoverTime, MotionEvent.ACTION_HOVER_ENTER, x, y, 0));
                            } else {
                                eventForwarder.onHoverEvent(MotionEvent.obtain(hoverTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE, x, y, 0));
                            }
                        } else {
                            eventForwarder.onHoverEvent(MotionEvent.obtain(hoverTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_EXIT, x, y, 0));
                            hoverTime = 0;
                        }
                    });
                }
            }
        }
    }

    public void forward() {
        // Posted so it runs on the UI thread; the shell is checked again when the runnable runs.
        // back, reload and suspendAllMediaPlayers work the same way.
        post(() -> {
            if(activeShell != null) {
                activeShell.forward();
            }
        });
    }

    public void back() {
        post(() -> {
            if(activeShell != null) {
                activeShell.back();
            }
        });
    }

    public void reload() {
        post(() -> {
            if(activeShell != null) {
                activeShell.reload();
            }
        });
    }

    public void suspendAllMediaPlayers() {
        post(() -> {
            if (activeShell != null) {
                activeShell.suspendAllMediaPlayers();
            }
        });
    }

    /**
     * Not posted here; Shell.evaluateJavaScript does the posting itself.
     */
    public void resetNodeFocus() {
        if (activeShell != null) {
            activeShell.resetNodeFocus();
        }
    }

    public void addJavascriptInterface(@NotNull Object object, @NotNull String name) {
        if(activeShell != null) {
            activeShell.addJavascriptInterface(object, name);
        }
    }
}
