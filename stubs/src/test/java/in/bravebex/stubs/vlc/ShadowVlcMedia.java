// Stand-in for libVLC's native media (libvlcjni behind org.videolan.libvlc.Media), which can't load
// on this JVM: a media keeps the path or location it was made from and answers it as its MRL.
// Nothing is opened or parsed, so a media has no tracks, no metadata and no duration.
package in.bravebex.stubs.vlc;

import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;

import java.io.File;

@Implements(Media.class)
public class ShadowVlcMedia {
    private String mrl;

    @Implementation
    protected void nativeNewFromPath(LibVLC libVLC, String path) {
        mrl = Uri.fromFile(new File(path)).toString();
    }

    @Implementation
    protected void nativeNewFromLocation(LibVLC libVLC, String location) {
        mrl = location;
    }

    @Implementation
    protected String nativeGetMrl() {
        return mrl;
    }
}
