// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.ExoPlayer): the player interface, its
// Factory, Listener and ExoPlayerComponent, and the playback states. The player that the Factory
// makes (ExoPlayerImpl) decodes nothing: it prepares its renderers' sources on a background thread
// and then moves through its states on the clock, so position, seek and end of playback run.
package com.google.android.exoplayer;

public interface ExoPlayer {

    /** Not prepared, or stopped, or failed. */
    int STATE_IDLE = 1;
    /** Renderers are preparing their sources. */
    int STATE_PREPARING = 2;
    /** Prepared, filling its buffer after prepare or a seek. */
    int STATE_BUFFERING = 3;
    /** Can play from the current position; the position advances while playWhenReady. */
    int STATE_READY = 4;
    /** The position reached the duration. */
    int STATE_ENDED = 5;

    /** A duration or position in ms that is not known. */
    long UNKNOWN_TIME = -1;

    final class Factory {
        private Factory() {
        }

        /**
         * A new player for up to rendererCount renderers. It posts its events to the looper of the
         * calling thread (the main looper when that thread has none), and from prepare() on to the
         * looper of the thread that called prepare().
         */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    /** Gets the messages sent through sendMessage / blockingSendMessage. */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    /** Called on the player's event looper. */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** Prepares the given renderers; the player must be idle. */
    void prepare(TrackRenderer... renderers);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    /** Before or during preparation the position is kept and applied once prepared. */
    void seekTo(long positionMs);

    /** Back to STATE_IDLE; the renderers are released and prepare may be called again. */
    void stop();

    /** Stops and releases the player; it can't be used afterwards. */
    void release();

    /** Delivers a message to the component on the player's event looper. */
    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** As sendMessage, but returns only after the component has handled the message. */
    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** The duration in ms, or UNKNOWN_TIME until prepared and for sources without one. */
    long getDuration();

    long getCurrentPosition();

    /** The position up to which media is buffered, in ms, or UNKNOWN_TIME. */
    long getBufferedPosition();

    /** getBufferedPosition as a percentage of the duration, 0 when either is unknown. */
    int getBufferedPercentage();
}
