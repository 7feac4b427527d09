// Stand-in for Chromium's ui layer (org.chromium.ui.base.ViewAndroidDelegate): gives the content
// layer the Android view that hosts the web contents.
package org.chromium.ui.base;

import android.view.ViewGroup;

public abstract class ViewAndroidDelegate {
    /** The view that hosts the web contents. */
    public abstract ViewGroup getContainerView();
}
