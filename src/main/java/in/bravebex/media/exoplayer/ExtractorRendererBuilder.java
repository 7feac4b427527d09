package in.bravebex.media.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for a plain media file (mp4, webm, ...) at a URI. With a separate audio URI (as
 * stream sites serve video and audio apart) the audio renderer plays that file, and the video file
 * only gives the picture; without one both renderers play the video file. Each source reports its
 * load errors under its renderer's type (TYPE_VIDEO or TYPE_AUDIO).
 */
public class ExtractorRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

	static final long ALLOWED_JOINING_TIME_MS = 5000;
	static final int MAX_DROPPED_FRAME_COUNT_TO_NOTIFY = 50;

	private final Context context;
	private final String userAgent;
	private final Uri videoUri;
	private final Uri audioUri;

	/**
	 * @param audioUri a separate audio track, or null when the video file has the sound
	 */
	public ExtractorRendererBuilder(Context context, String userAgent, Uri videoUri, Uri audioUri) {
		this.context = context;
		this.userAgent = userAgent;
		this.videoUri = videoUri;
		this.audioUri = audioUri;
	}

	@Override
	public void buildRenderers(ExoPlayerWrapper player) {
		if (videoUri == null) {
			player.onRenderersError(new IllegalArgumentException("No video URI"));
			return;
		}
		Handler handler = player.getMainHandler();
		String agent = ExoPlayerWrapper.userAgentOrDefault(context, userAgent);

		SampleSource videoSource = new ExtractorSampleSource(videoUri, new DefaultUriDataSource(context, agent),
				handler, player, ExoPlayerWrapper.TYPE_VIDEO);
		SampleSource audioSource = videoSource;
		if (audioUri != null) {
			audioSource = new ExtractorSampleSource(audioUri, new DefaultUriDataSource(context, agent),
					handler, player, ExoPlayerWrapper.TYPE_AUDIO);
		}

		onSources(context, player, videoSource, audioSource);
	}

	/**
	 * Hands the player a video and an audio renderer over the given sources (one source may feed
	 * both).
	 */
	static void onSources(Context context, ExoPlayerWrapper player, SampleSource videoSource, SampleSource audioSource) {
		Handler handler = player.getMainHandler();
		TrackRenderer[] renderers = new TrackRenderer[ExoPlayerWrapper.RENDERER_COUNT];
		renderers[ExoPlayerWrapper.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(context, videoSource,
				MediaCodecVideoTrackRenderer.VIDEO_SCALING_MODE_SCALE_TO_FIT, ALLOWED_JOINING_TIME_MS, handler, player,
				MAX_DROPPED_FRAME_COUNT_TO_NOTIFY);
		renderers[ExoPlayerWrapper.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(audioSource, handler, player,
				AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
		player.onRenderers(renderers);
	}

	@Override
	public void cancel() {
		// Renderers are built at once in buildRenderers; there is nothing in flight to drop.
	}
}
