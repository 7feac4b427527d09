// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.MediaCodecVideoTrackRenderer): the
// video renderer and its EventListener. Nothing is decoded or drawn. The stand-in knows no frame
// size, so when the player first becomes ready it reports a fixed 1920x1080 frame
// (onVideoSizeChanged) and, once it has a surface while ready, onDrawnToSurface for that surface.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** Message whose object is the Surface to render to, or null for none. */
    public static final int MSG_SET_SURFACE = 1;

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    /** The frame size reported by the stand-in. */
    static final int STAND_IN_WIDTH = 1920;
    static final int STAND_IN_HEIGHT = 1080;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private final EventListener eventListener;
    private Surface surface;
    private boolean ready;
    private boolean sizeReported;
    private Surface drawnSurface;

    /**
     * @param context unused by the stand-in
     * @param videoScalingMode unused by the stand-in
     * @param allowedJoiningTimeMs unused by the stand-in
     * @param maxDroppedFrameCountToNotify unused: the stand-in drops no frames
     */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, int videoScalingMode,
            long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(new SampleSource[] {source}, eventHandler, eventListener);
        this.eventListener = eventListener;
    }

    @Override
    protected String getDecoderName() {
        return "StandIn.VideoDecoder";
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
            maybeReportDrawn();
        } else {
            super.handleMessage(messageType, message);
        }
    }

    @Override
    protected void onReady() {
        ready = true;
        if (!sizeReported && eventHandler != null && eventListener != null) {
            sizeReported = true;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onVideoSizeChanged(STAND_IN_WIDTH, STAND_IN_HEIGHT, 0, 1f);
                }
            });
        }
        maybeReportDrawn();
    }

    private void maybeReportDrawn() {
        if (ready && surface != null && surface != drawnSurface) {
            final Surface drawn = surface;
            drawnSurface = drawn;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onDrawnToSurface(drawn);
                    }
                });
            }
        }
    }
}
