// Stand-in for Chromium's content layer (org.chromium.content.browser.ContentViewRenderView),
// including the fork's setSurfaceTexture: the view whose surface the compositor draws the page
// into. Nothing is composited here; the view records what it was given.
package org.chromium.content.browser;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.widget.FrameLayout;

import org.chromium.ui.base.WindowAndroid;

public class ContentViewRenderView extends FrameLayout {
    private WindowAndroid window;
    private ContentViewCore currentContentViewCore;
    private SurfaceTexture surfaceTexture;
    private boolean overlayVideoMode;

    public ContentViewRenderView(Context context) {
        super(context);
    }

    public void onNativeLibraryLoaded(WindowAndroid window) {
        this.window = window;
    }

    /** The content whose frames this view shows. */
    public void setCurrentContentViewCore(ContentViewCore contentViewCore) {
        this.currentContentViewCore = contentViewCore;
    }

    /** The fork's addition: draw into this texture (the VR scene's OES texture) instead. */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    public void setOverlayVideoMode(boolean enabled) {
        this.overlayVideoMode = enabled;
    }

    public void destroy() {
        window = null;
        currentContentViewCore = null;
        surfaceTexture = null;
    }
}
