// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.MediaCodecAudioTrackRenderer): the audio
// renderer and its EventListener. Nothing is decoded or played; the volume set through
// MSG_SET_VOLUME is kept (getVolume) so it can be checked.
package com.google.android.exoplayer;

import android.media.AudioManager;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    /** Message whose object is a Float volume, 0 (silent) to 1 (unchanged). */
    public static final int MSG_SET_VOLUME = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);

        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
    }

    private volatile float volume = 1f;

    /**
     * @param audioCapabilities unused by the stand-in; may be null
     * @param streamType an AudioManager stream type, e.g. AudioManager.STREAM_MUSIC
     */
    public MediaCodecAudioTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener,
            AudioCapabilities audioCapabilities, int streamType) {
        super(new SampleSource[] {source}, eventHandler, eventListener);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this(source, eventHandler, eventListener, null, AudioManager.STREAM_MUSIC);
    }

    @Override
    protected String getDecoderName() {
        return "StandIn.AudioDecoder";
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            volume = (Float) message;
        } else {
            super.handleMessage(messageType, message);
        }
    }
}
