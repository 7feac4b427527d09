package org.chromium.content_shell;

/**
 * Receives a shell's state changes: URL, load progress and state, fullscreen, the back/forward
 * controls (0 back, 1 forward) and focus on an editable field.
 */
public interface ShellChangesListener {
    void onUpdateUrl(String url);

    void onLoadProgressChanged(double progress);

    void onFullscreenChanged(boolean enterFullscreen);

    void onLoadingChanged(boolean loading);

    void onEnableUiControlChanged(int control, boolean isEnabled);

    void onEditableFieldFocused();
}
