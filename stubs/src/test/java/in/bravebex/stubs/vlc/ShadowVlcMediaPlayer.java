// Stand-in for libVLC's native media player (libvlcjni behind org.videolan.libvlc.MediaPlayer),
// which can't load on this JVM: the player keeps its play/pause state. Nothing is decoded or drawn.
package in.bravebex.stubs.vlc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.videolan.libvlc.MediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowVlcMediaPlayer {
    private boolean playing;

    @Implementation
    protected void nativePlay() {
        playing = true;
    }

    @Implementation
    protected void pause() {
        playing = false;
    }

    @Implementation
    protected void nativeStop() {
        playing = false;
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }
}
