// Stand-in for libVLC's native thumbnailer (libvlcjni behind VLCUtil.getThumbnail), which can't
// load on this JVM: a thumbnail is a plain grey RGBA frame of the asked size.
package in.bravebex.stubs.vlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.util.VLCUtil;

import java.util.Arrays;

@Implements(VLCUtil.class)
public class ShadowVlcUtil {
    @Implementation
    protected static byte[] nativeGetThumbnail(Media media, int width, int height) {
        byte[] pixels = new byte[width * height * 4];
        Arrays.fill(pixels, (byte) 0x80);
        for (int alpha = 3; alpha < pixels.length; alpha += 4) {
            pixels[alpha] = (byte) 0xff;
        }
        return pixels;
    }
}
