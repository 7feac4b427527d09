// Stand-in for the native half of the content shell (the libcontent_shell library behind the
// in-tree ShellManager and Shell). Native code normally creates a Shell through ShellManager's
// @CalledByNative createShell, hands it its WebContents through initFromNativeTabContents, and
// reports the tab's URL, loading state, progress and back/forward availability through the Shell's
// @CalledByNative callbacks. This class does the same from Java, by those names: call createShell
// once the ShellManager has its window (setWindow). It does not make ShellManager's own native
// methods (nativeInit in its constructor) callable.
package org.chromium.content_shell;

import org.chromium.content.browser.webcontents.WebContentsImpl;
import org.chromium.content_public.browser.NavigationController;
import org.chromium.content_public.browser.WebContents;
import org.chromium.content_public.browser.WebContentsObserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

public final class ShellNative {
    /** Stands in for the addresses of the native shells; never 0, which means "destroyed". */
    private static final AtomicLong nextNativeShell = new AtomicLong(1);

    private ShellNative() {
    }

    /**
     * Creates a shell in {@code manager} (it becomes the active one and loads the URL cached by
     * launchShell) and gives it a new WebContents. Call on the UI thread.
     */
    public static Shell createShell(ShellManager manager) {
        Shell shell = (Shell) call(manager, "createShell", new Class<?>[] {long.class},
                nextNativeShell.getAndIncrement());
        WebContentsImpl webContents = new WebContentsImpl();
        webContents.addObserver(new ShellReporter(shell, webContents));
        call(shell, "initFromNativeTabContents", new Class<?>[] {WebContents.class}, webContents);
        return shell;
    }

    /** Closes {@code shell}: removes it from {@code manager} and destroys its contents. */
    public static void closeShell(ShellManager manager, Shell shell) {
        call(manager, "removeShell", new Class<?>[] {Shell.class}, shell);
        if (shell.getContentViewCore() != null) {
            call(shell, "onNativeDestroyed", new Class<?>[0]);
        }
    }

    /** Forwards what the WebContents reports to the shell's native callbacks. */
    private static final class ShellReporter extends WebContentsObserver {
        private final Shell shell;
        private final WebContents webContents;

        ShellReporter(Shell shell, WebContents webContents) {
            this.shell = shell;
            this.webContents = webContents;
        }

        @Override
        public void didStartLoading(String url) {
            call(shell, "setIsLoading", new Class<?>[] {boolean.class}, true);
            call(shell, "onLoadProgressChanged", new Class<?>[] {double.class}, 0.0);
        }

        @Override
        public void didFinishNavigation(String url) {
            call(shell, "onUpdateUrl", new Class<?>[] {String.class}, url);
            call(shell, "onPlatformSetTitle", new Class<?>[] {String.class}, webContents.getTitle());
        }

        @Override
        public void navigationEntriesChanged() {
            NavigationController controller = webContents.getNavigationController();
            // Control 0 is the back button, 1 the forward button.
            call(shell, "enableUiControl", new Class<?>[] {int.class, boolean.class}, 0,
                    controller.canGoBack());
            call(shell, "enableUiControl", new Class<?>[] {int.class, boolean.class}, 1,
                    controller.canGoForward());
        }

        @Override
        public void loadProgressChanged(double progress) {
            call(shell, "onLoadProgressChanged", new Class<?>[] {double.class}, progress);
        }

        @Override
        public void didStopLoading(String url) {
            call(shell, "setIsLoading", new Class<?>[] {boolean.class}, false);
        }
    }

    private static Method findMethod(Class<?> type, String name, Class<?>[] types)
            throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // Declared further up.
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a @CalledByNative member by name, as the native library does. */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = findMethod(target.getClass(), name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No native callback " + name + " on "
                    + target.getClass().getName(), e);
        }
    }
}
