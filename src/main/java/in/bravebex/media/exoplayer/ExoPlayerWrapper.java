package in.bravebex.media.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;

import com.bravebex.common.utils.HLog;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.id3.Id3Frame;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's video player: one ExoPlayer with a video and an audio renderer, which a RendererBuilder
 * makes for the kind of stream (DASH, HLS or a plain media file, optionally with a separate audio
 * file).
 * <p>
 * The playback state goes to the {@link Listener}s as ExoPlayer states (STATE_PREPARING while the
 * renderers are built and their sources opened, then STATE_BUFFERING, STATE_READY, STATE_ENDED,
 * or STATE_IDLE after an error). A stream that can't be opened ends in {@link Listener#onError}.
 * The renderers' and sources' events go to the {@link InfoListener} and the
 * {@link InternalErrorListener}. The builders add no text or ID3 renderer, so the caption and
 * metadata listeners are kept but not called.
 * <p>
 * Every callback arrives on the looper of the thread that created the wrapper (the main looper when
 * that thread has none); the wrapper is meant to be driven from that thread.
 */
public class ExoPlayerWrapper implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener,
		MediaCodecAudioTrackRenderer.EventListener, ExtractorSampleSource.EventListener,
		ChunkSampleSource.EventListener, HlsSampleSource.EventListener {

	/**
	 * Builds the renderers for one stream.
	 */
	public interface RendererBuilder {
		/**
		 * Builds an array of {@link #RENDERER_COUNT} renderers (indexed by {@link #TYPE_VIDEO} and
		 * {@link #TYPE_AUDIO}; an entry may be null) and hands it to
		 * {@link ExoPlayerWrapper#onRenderers}, or reports a failure through
		 * {@link ExoPlayerWrapper#onRenderersError}. Either may be called later, from any thread.
		 */
		void buildRenderers(ExoPlayerWrapper player);

		/**
		 * Drops a build still in progress.
		 */
		void cancel();
	}

	public interface Listener {
		void onStateChanged(boolean playWhenReady, int playbackState);

		void onError(Exception e);

		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}

	public interface CaptionListener {
		void onCues(List<Cue> cues);
	}

	public interface Id3MetadataListener {
		void onId3Metadata(List<Id3Frame> id3Frames);
	}

	/**
	 * Diagnostics: formats, frames, bandwidth, loads and decoders.
	 */
	public interface InfoListener {
		void onVideoFormatEnabled(Format format, int trigger, long mediaTimeMs);

		void onAudioFormatEnabled(Format format, int trigger, long mediaTimeMs);

		void onDroppedFrames(int count, long elapsed);

		void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

		void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
				long mediaStartTimeMs, long mediaEndTimeMs);

		void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
				long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

		void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);

		void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
	}

	/**
	 * Errors inside the renderers and sources. Those that stop playback also reach
	 * {@link Listener#onError}.
	 */
	public interface InternalErrorListener {
		void onRendererInitializationError(Exception e);

		void onAudioTrackInitializationError(AudioTrack.InitializationException e);

		void onAudioTrackWriteError(AudioTrack.WriteException e);

		void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);

		void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

		void onCryptoError(MediaCodec.CryptoException e);

		void onLoadError(int sourceId, IOException e);

		void onDrmSessionManagerError(Exception e);
	}

	public static final int STATE_IDLE = ExoPlayer.STATE_IDLE;
	public static final int STATE_PREPARING = ExoPlayer.STATE_PREPARING;
	public static final int STATE_BUFFERING = ExoPlayer.STATE_BUFFERING;
	public static final int STATE_READY = ExoPlayer.STATE_READY;
	public static final int STATE_ENDED = ExoPlayer.STATE_ENDED;

	public static final int RENDERER_COUNT = 2;
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;

	/**
	 * Used to make a user agent when a builder is given none.
	 */
	static final String APPLICATION_NAME = "Bravebex";

	private static final String TAG = ExoPlayerWrapper.class.getSimpleName();

	private static final int RENDERER_BUILDING_STATE_IDLE = 1;
	private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
	private static final int RENDERER_BUILDING_STATE_BUILT = 3;

	private static final long NO_RESUME_POSITION = -1;

	private final RendererBuilder rendererBuilder;
	private final ExoPlayer player;
	private final Handler mainHandler;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

	private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
	private int lastReportedPlaybackState = STATE_IDLE;
	private boolean lastReportedPlayWhenReady = false;
	private boolean released = false;

	private Surface surface;
	private TrackRenderer videoRenderer;
	private TrackRenderer audioRenderer;
	private float volume = 1f;
	private long resumePositionMs = NO_RESUME_POSITION;

	private CaptionListener captionListener;
	private Id3MetadataListener id3MetadataListener;
	private InternalErrorListener internalErrorListener;
	private InfoListener infoListener;

	public ExoPlayerWrapper(RendererBuilder rendererBuilder) {
		this.rendererBuilder = rendererBuilder;
		Looper looper = Looper.myLooper();
		mainHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
		player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
		player.addListener(this);
	}

	/**
	 * The user agent to use: the given one, or one made from the app's name and version.
	 */
	static String userAgentOrDefault(Context context, String userAgent) {
		return TextUtils.isEmpty(userAgent) ? Util.getUserAgent(context, APPLICATION_NAME) : userAgent;
	}

	/**
	 * The handler that builders give to renderers and sources for their events.
	 */
	public Handler getMainHandler() {
		return mainHandler;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	public void setInternalErrorListener(InternalErrorListener listener) {
		internalErrorListener = listener;
	}

	public void setInfoListener(InfoListener listener) {
		infoListener = listener;
	}

	public void setCaptionListener(CaptionListener listener) {
		captionListener = listener;
	}

	public void setMetadataListener(Id3MetadataListener listener) {
		id3MetadataListener = listener;
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
		pushSurface(false);
	}

	public Surface getSurface() {
		return surface;
	}

	/**
	 * Detaches the surface and returns once the video renderer has let go of it.
	 */
	public void blockingClearSurface() {
		surface = null;
		pushSurface(true);
	}

	/**
	 * Seeks to positionMs. With resume set the position is where an earlier player of the same
	 * video stopped: it may be given before prepare(), and if it turns out to be at or past the
	 * end of this stream, playback starts from the beginning instead of ending at once.
	 */
	public void seekTo(long positionMs, boolean resume) {
		resumePositionMs = resume ? positionMs : NO_RESUME_POSITION;
		player.seekTo(positionMs);
	}

	/**
	 * Builds the renderers and prepares the player; a player already prepared starts over.
	 */
	public void prepare() {
		if (released) {
			return;
		}
		if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
			player.stop();
		}
		rendererBuilder.cancel();
		videoRenderer = null;
		audioRenderer = null;
		rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
		reportPlayerState(player.getPlayWhenReady(), STATE_PREPARING);
		rendererBuilder.buildRenderers(this);
	}

	/**
	 * Called by the builder with the renderers it made.
	 */
	public void onRenderers(final TrackRenderer[] renderers) {
		if (Looper.myLooper() != mainHandler.getLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onRenderers(renderers);
				}
			});
			return;
		}
		if (released || rendererBuildingState != RENDERER_BUILDING_STATE_BUILDING) {
			// Canceled by a new prepare() or by release() meanwhile.
			return;
		}
		videoRenderer = renderers.length > TYPE_VIDEO ? renderers[TYPE_VIDEO] : null;
		audioRenderer = renderers.length > TYPE_AUDIO ? renderers[TYPE_AUDIO] : null;
		List<TrackRenderer> present = new ArrayList<>();
		for (TrackRenderer renderer : renderers) {
			if (renderer != null) {
				present.add(renderer);
			}
		}
		pushSurface(false);
		pushVolume();
		rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
		player.prepare(present.toArray(new TrackRenderer[present.size()]));
	}

	/**
	 * Called by the builder when it can't make the renderers.
	 */
	public void onRenderersError(final Exception e) {
		if (Looper.myLooper() != mainHandler.getLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					onRenderersError(e);
				}
			});
			return;
		}
		if (released || rendererBuildingState != RENDERER_BUILDING_STATE_BUILDING) {
			return;
		}
		HLog.e(TAG, "Renderers could not be built", e);
		rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
		reportPlayerState(player.getPlayWhenReady(), STATE_IDLE);
		if (internalErrorListener != null) {
			internalErrorListener.onRendererInitializationError(e);
		}
		for (Listener listener : listeners) {
			listener.onError(e);
		}
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		player.setPlayWhenReady(playWhenReady);
	}

	public boolean getPlayWhenReady() {
		return player.getPlayWhenReady();
	}

	/**
	 * Plays when ready; at the end of the stream it starts over from the beginning.
	 */
	public void play() {
		if (player.getPlaybackState() == STATE_ENDED) {
			player.seekTo(0);
		}
		player.setPlayWhenReady(true);
	}

	public void pause() {
		player.setPlayWhenReady(false);
	}

	/**
	 * True while playback is wanted and the stream is buffering or playing.
	 */
	public boolean isPlaying() {
		int state = getPlaybackState();
		return player.getPlayWhenReady() && (state == STATE_BUFFERING || state == STATE_READY);
	}

	/**
	 * The audio volume, 0 (silent) to 1 (full); values outside are clamped.
	 */
	public void setVolume(float volume) {
		this.volume = Math.max(0f, Math.min(1f, volume));
		pushVolume();
	}

	public float getVolume() {
		return volume;
	}

	public int getPlaybackState() {
		if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
			return STATE_PREPARING;
		}
		return player.getPlaybackState();
	}

	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	/**
	 * The duration in ms, or ExoPlayer.UNKNOWN_TIME (-1) while it isn't known.
	 */
	public long getDuration() {
		return player.getDuration();
	}

	public int getBufferedPercentage() {
		return player.getBufferedPercentage();
	}

	/**
	 * Stops playback for good; no callback follows.
	 */
	public void release() {
		if (released) {
			return;
		}
		released = true;
		rendererBuilder.cancel();
		rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
		surface = null;
		videoRenderer = null;
		audioRenderer = null;
		player.release();
		mainHandler.removeCallbacksAndMessages(null);
	}

	private void pushSurface(boolean blocking) {
		if (videoRenderer == null || released) {
			return;
		}
		if (blocking) {
			player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
		} else {
			player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
		}
	}

	private void pushVolume() {
		if (audioRenderer == null || released) {
			return;
		}
		player.sendMessage(audioRenderer, MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, volume);
	}

	private void reportPlayerState(boolean playWhenReady, int playbackState) {
		if (playWhenReady != lastReportedPlayWhenReady || playbackState != lastReportedPlaybackState) {
			lastReportedPlayWhenReady = playWhenReady;
			lastReportedPlaybackState = playbackState;
			HLog.d(TAG, "onStateChanged: " + playWhenReady + ", " + playbackState);
			for (Listener listener : listeners) {
				listener.onStateChanged(playWhenReady, playbackState);
			}
		}
	}

	/**
	 * Once the duration is known, a resume position at or past the end starts playback over.
	 */
	private void checkResumePosition(int playbackState) {
		if (resumePositionMs <= 0 || (playbackState != STATE_BUFFERING && playbackState != STATE_READY)) {
			return;
		}
		long resume = resumePositionMs;
		resumePositionMs = NO_RESUME_POSITION;
		long duration = player.getDuration();
		if (duration != ExoPlayer.UNKNOWN_TIME && resume >= duration) {
			HLog.d(TAG, "Resume position " + resume + " is past the end (" + duration + "), starting over");
			player.seekTo(0);
		}
	}

	// ExoPlayer.Listener

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		if (released) {
			return;
		}
		// The player's current state is reported rather than the one in the callback, so a change
		// left over from an earlier preparation (e.g. the idle state after stop()) isn't reported
		// after the next one started.
		checkResumePosition(getPlaybackState());
		reportPlayerState(player.getPlayWhenReady(), getPlaybackState());
	}

	@Override
	public void onPlayWhenReadyCommitted() {
	}

	@Override
	public void onPlayerError(ExoPlaybackException e) {
		if (released) {
			return;
		}
		HLog.e(TAG, "Playback error", e);
		rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
		for (Listener listener : listeners) {
			listener.onError(e);
		}
	}

	// MediaCodecVideoTrackRenderer.EventListener

	@Override
	public void onDroppedFrames(int count, long elapsed) {
		if (!released && infoListener != null) {
			infoListener.onDroppedFrames(count, elapsed);
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		if (released) {
			return;
		}
		for (Listener listener : listeners) {
			listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
		}
	}

	@Override
	public void onDrawnToSurface(Surface surface) {
		HLog.d(TAG, "First frame drawn");
	}

	// MediaCodecTrackRenderer.EventListener (both renderers)

	@Override
	public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
		if (!released && internalErrorListener != null) {
			internalErrorListener.onDecoderInitializationError(e);
		}
	}

	@Override
	public void onCryptoError(MediaCodec.CryptoException e) {
		if (!released && internalErrorListener != null) {
			internalErrorListener.onCryptoError(e);
		}
	}

	@Override
	public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
		if (!released && infoListener != null) {
			infoListener.onDecoderInitialized(decoderName, elapsedRealtimeMs, initializationDurationMs);
		}
	}

	// MediaCodecAudioTrackRenderer.EventListener

	@Override
	public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
		if (!released && internalErrorListener != null) {
			internalErrorListener.onAudioTrackInitializationError(e);
		}
	}

	@Override
	public void onAudioTrackWriteError(AudioTrack.WriteException e) {
		if (!released && internalErrorListener != null) {
			internalErrorListener.onAudioTrackWriteError(e);
		}
	}

	@Override
	public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
		if (!released && internalErrorListener != null) {
			internalErrorListener.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
		}
	}

	// Source events (ExtractorSampleSource, ChunkSampleSource, HlsSampleSource)

	@Override
	public void onLoadError(int sourceId, IOException e) {
		if (!released && internalErrorListener != null) {
			internalErrorListener.onLoadError(sourceId, e);
		}
	}

	@Override
	public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
			long mediaStartTimeMs, long mediaEndTimeMs) {
		if (!released && infoListener != null) {
			infoListener.onLoadStarted(sourceId, length, type, trigger, format, mediaStartTimeMs, mediaEndTimeMs);
		}
	}

	@Override
	public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
			long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
		if (!released && infoListener != null) {
			infoListener.onLoadCompleted(sourceId, bytesLoaded, type, trigger, format, mediaStartTimeMs,
					mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
		}
	}

	@Override
	public void onAvailableRangeChanged(int sourceId, TimeRange availableRange) {
		if (!released && infoListener != null) {
			infoListener.onAvailableRangeChanged(sourceId, availableRange);
		}
	}
}
