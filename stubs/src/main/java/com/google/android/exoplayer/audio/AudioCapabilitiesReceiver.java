// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.audio.AudioCapabilitiesReceiver): only
// its Listener, which the app's player controls implement. Nothing in the stand-in registers for
// capability changes, so the listener is never called.
package com.google.android.exoplayer.audio;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private AudioCapabilitiesReceiver() {
    }
}
