package in.bravebex.media.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for a DASH stream (.mpd manifest). Video and audio come from the one manifest; its
 * loads, load errors and available range are reported under TYPE_VIDEO.
 * <p>
 * The DRM callback answers licence requests for protected streams. The renderers here are built
 * without a DRM session, so only clear streams play; the callback is kept for
 * {@link #getDrmCallback()}.
 */
public class DashRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

	private final Context context;
	private final String userAgent;
	private final String url;
	private final MediaDrmCallback drmCallback;

	public DashRendererBuilder(Context context, String userAgent, String url, MediaDrmCallback drmCallback) {
		this.context = context;
		this.userAgent = userAgent;
		this.url = url;
		this.drmCallback = drmCallback;
	}

	public MediaDrmCallback getDrmCallback() {
		return drmCallback;
	}

	@Override
	public void buildRenderers(ExoPlayerWrapper player) {
		if (TextUtils.isEmpty(url)) {
			player.onRenderersError(new IllegalArgumentException("No manifest URL"));
			return;
		}
		Handler handler = player.getMainHandler();
		String agent = ExoPlayerWrapper.userAgentOrDefault(context, userAgent);

		ChunkSampleSource source = new ChunkSampleSource(Uri.parse(url), new DefaultUriDataSource(context, agent),
				handler, player, ExoPlayerWrapper.TYPE_VIDEO);

		ExtractorRendererBuilder.onSources(context, player, source, source);
	}

	@Override
	public void cancel() {
		// Renderers are built at once in buildRenderers; there is nothing in flight to drop.
	}
}
