// Stand-in for the Google VR SDK (a renderer and a device): GvrApi, the native SDK's API object.
// The viewer in use is a plain Cardboard one.
package com.google.vr.ndk.base;

public class GvrApi {
    /** Viewer type of a Cardboard viewer; the app treats 1 as Daydream. */
    private static final int VIEWER_TYPE_CARDBOARD = 0;

    GvrApi() {
    }

    public int getViewerType() {
        return VIEWER_TYPE_CARDBOARD;
    }
}
