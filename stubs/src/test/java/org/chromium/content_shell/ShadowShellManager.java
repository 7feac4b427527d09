// Stand-in for the native methods of the in-tree ShellManager (the libcontent_shell library that
// no registry serves): nativeInit keeps the manager, as the library keeps its one Java ShellManager,
// and nativeLaunchShell creates a shell in it through ShellNative.createShell, which loads the URL
// that launchShell cached. No page is drawn.
package org.chromium.content_shell;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ShellManager.class)
public class ShadowShellManager extends ShadowViewGroup {
    private static ShellManager manager;

    @Implementation
    protected static void nativeInit(Object instance) {
        manager = (ShellManager) instance;
    }

    @Implementation
    protected static void nativeLaunchShell(String startupUrl) {
        ShellNative.createShell(manager);
    }
}
