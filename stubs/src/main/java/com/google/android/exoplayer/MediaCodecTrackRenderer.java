// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.MediaCodecTrackRenderer): the base of
// the video and audio renderers, with its EventListener and DecoderInitializationException. The
// stand-in opens no MediaCodec: preparing prepares the renderer's sources and then reports a
// decoder named by the subclass as initialized. Its duration is the longest of its sources'
// (unknown when any source's is unknown).
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** Called on the renderer's event handler. */
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    /** A decoder could not be set up for the format. The stand-in never throws it. */
    public static class DecoderInitializationException extends Exception {
        /** The MIME type that needed a decoder. */
        public final String mimeType;
        /** The decoder that failed, or null when none was found. */
        public final String decoderName;

        public DecoderInitializationException(String message, String mimeType, String decoderName, Throwable cause) {
            super(message, cause);
            this.mimeType = mimeType;
            this.decoderName = decoderName;
        }
    }

    protected final Handler eventHandler;
    private final EventListener eventListener;
    private final SampleSource[] sources;
    private volatile long durationUs = UNKNOWN_TIME_US;

    /**
     * @param sources the renderer's sources; a source may be shared with another renderer
     * @param eventHandler where the listener is called; null for no events
     */
    protected MediaCodecTrackRenderer(SampleSource[] sources, Handler eventHandler, EventListener eventListener) {
        this.sources = sources.clone();
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    /** The name reported to onDecoderInitialized. */
    protected abstract String getDecoderName();

    @Override
    protected void doPrepare(long positionUs) throws ExoPlaybackException {
        final long startMs = SystemClock.elapsedRealtime();
        long duration = 0;
        for (SampleSource source : sources) {
            try {
                source.prepare(positionUs);
            } catch (IOException e) {
                throw new ExoPlaybackException(e);
            }
            long sourceDuration = source.getDurationUs();
            if (sourceDuration == UNKNOWN_TIME_US || duration == UNKNOWN_TIME_US) {
                duration = UNKNOWN_TIME_US;
            } else {
                duration = Math.max(duration, sourceDuration);
            }
        }
        durationUs = sources.length == 0 ? UNKNOWN_TIME_US : duration;
        if (eventHandler != null && eventListener != null) {
            final String decoderName = getDecoderName();
            final long nowMs = SystemClock.elapsedRealtime();
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onDecoderInitialized(decoderName, nowMs, nowMs - startMs);
                }
            });
        }
    }

    @Override
    protected long getDurationUs() {
        return durationUs;
    }

    @Override
    protected void onReleased() {
        for (SampleSource source : sources) {
            source.release();
        }
    }
}
