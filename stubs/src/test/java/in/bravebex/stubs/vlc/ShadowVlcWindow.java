// Stand-in for libVLC's video output window (org.videolan.libvlc.AWindow), which hands the native
// player an Android Surface made from the texture it is given: with no native player here there is
// nothing to draw, so the window ignores the texture and attaches no views.
package in.bravebex.stubs.vlc;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.AWindow;
import org.videolan.libvlc.IVLCVout;

@Implements(AWindow.class)
public class ShadowVlcWindow {
    @Implementation
    protected void setVideoSurface(SurfaceTexture texture) {
    }

    @Implementation
    protected void attachViews(IVLCVout.OnNewVideoLayoutListener listener) {
    }
}
