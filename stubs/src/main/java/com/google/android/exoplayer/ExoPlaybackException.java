// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.ExoPlaybackException): the error that
// the player hands to ExoPlayer.Listener.onPlayerError. In the stand-in it wraps the failure of a
// renderer's preparation, e.g. the IOException of a source that could not be opened.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
