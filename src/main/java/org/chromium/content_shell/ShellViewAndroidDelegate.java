package org.chromium.content_shell;

import android.view.ViewGroup;

import org.chromium.ui.base.ViewAndroidDelegate;

/**
 * This class is a very simple implementation of ContentView's delegate for
 * interacting with the Android framework.
 */
public class ShellViewAndroidDelegate extends ViewAndroidDelegate {
    private final ViewGroup containerView;

    /**
     * The container is fixed at construction; getContainerView always returns this same view.
     */
    public ShellViewAndroidDelegate(ViewGroup view) {
        containerView = view;
    }

    @Override
    public ViewGroup getContainerView() {
        return containerView;
    }
}
