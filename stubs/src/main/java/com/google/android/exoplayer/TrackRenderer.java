// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.TrackRenderer): the base of the
// renderers that the player prepares. The stand-in's lifecycle is small: the player calls
// prepare() on its loading thread (it may block on the network), reads the duration, calls
// onReady() on its event looper each time it enters STATE_READY, and release() when stopped or
// released.
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    /** A duration that is not known. */
    public static final long UNKNOWN_TIME_US = C.UNKNOWN_TIME_US;

    private volatile boolean released;

    final void prepare(long positionUs) throws ExoPlaybackException {
        if (released) {
            throw new ExoPlaybackException("Renderer released");
        }
        doPrepare(positionUs);
    }

    final void release() {
        if (!released) {
            released = true;
            onReleased();
        }
    }

    /** Prepares the renderer's sources; runs on the player's loading thread. */
    protected abstract void doPrepare(long positionUs) throws ExoPlaybackException;

    /** The duration in microseconds, or UNKNOWN_TIME_US; read once prepared. */
    protected abstract long getDurationUs();

    /** The player entered STATE_READY; runs on the player's event looper. */
    protected void onReady() {
    }

    protected void onReleased() {
    }

    protected final boolean isReleased() {
        return released;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // Messages a renderer doesn't know are ignored.
    }
}
