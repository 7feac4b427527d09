// Stand-in for the Google VR SDK (a renderer and a device): Viewport, which the renderer receives
// in onFinishFrame. The app reads nothing from it.
package com.google.vr.sdk.base;

public class Viewport {
    Viewport() {
    }
}
