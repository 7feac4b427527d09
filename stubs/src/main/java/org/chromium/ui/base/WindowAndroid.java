// Stand-in for Chromium's ui layer (org.chromium.ui.base.WindowAndroid): the window that the
// content views live in. Here it only holds the context it was made with.
package org.chromium.ui.base;

import android.content.Context;

public class WindowAndroid {
    private final Context context;

    public WindowAndroid(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
