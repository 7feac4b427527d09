// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.audio.AudioTrack): only its nested
// exceptions, which appear in the audio renderer's listener. The stand-in plays no audio, so they
// are never thrown.
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    private AudioTrack() {
    }

    /** An android.media.AudioTrack could not be set up. */
    public static final class InitializationException extends Exception {
        public final int audioTrackState;

        public InitializationException(int audioTrackState, int sampleRate, int channelConfig, int bufferSize) {
            super("AudioTrack init failed: " + audioTrackState + ", config(" + sampleRate + ", " + channelConfig
                    + ", " + bufferSize + ")");
            this.audioTrackState = audioTrackState;
        }
    }

    /** Writing to an android.media.AudioTrack failed. */
    public static final class WriteException extends Exception {
        public final int errorCode;

        public WriteException(int errorCode) {
            super("AudioTrack write failed: " + errorCode);
            this.errorCode = errorCode;
        }
    }
}
