// Stand-in for libVLC's video output window (org.videolan.libvlc.AWindow), which hands the native
// player an Android Surface made from the texture it is given: with no native player here there is
// nothing to draw, so the window keeps the texture and whether its views are attached.
package in.bravebex.stubs.vlc;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.AWindow;
import org.videolan.libvlc.IVLCVout;

@Implements(AWindow.class)
public class ShadowVlcWindow {
    private SurfaceTexture videoTexture;
    private boolean attached;

    @Implementation
    protected void setVideoSurface(SurfaceTexture texture) {
        videoTexture = texture;
    }

    @Implementation
    protected void attachViews(IVLCVout.OnNewVideoLayoutListener listener) {
        attached = true;
    }

    @Implementation
    protected void attachViews() {
        attachViews(null);
    }

    @Implementation
    protected void detachViews() {
        attached = false;
        videoTexture = null;
    }

    @Implementation
    protected boolean areViewsAttached() {
        return attached;
    }

    @Implementation
    protected boolean areSurfacesWaiting() {
        return false;
    }
}
