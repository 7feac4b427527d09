// Stand-in for the Google VR SDK (a renderer and a device): GvrLayout, the native SDK's layout,
// which the app creates only to ask for the viewer type and then shuts down.
package com.google.vr.ndk.base;

import android.app.Activity;
import android.widget.FrameLayout;

public class GvrLayout extends FrameLayout {
    private GvrApi gvrApi = new GvrApi();

    public GvrLayout(Activity activity) {
        super(activity);
    }

    /**
     * Null after shutdown.
     */
    public GvrApi getGvrApi() {
        return gvrApi;
    }

    public void shutdown() {
        gvrApi = null;
    }
}
