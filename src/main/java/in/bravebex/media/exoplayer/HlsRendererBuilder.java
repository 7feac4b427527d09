package in.bravebex.media.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Renderers for an HLS stream (.m3u8 playlist). Video and audio come from the one playlist; its
 * loads and load errors are reported under TYPE_VIDEO.
 */
public class HlsRendererBuilder implements ExoPlayerWrapper.RendererBuilder {

	private final Context context;
	private final String userAgent;
	private final String url;

	public HlsRendererBuilder(Context context, String userAgent, String url) {
		this.context = context;
		this.userAgent = userAgent;
		this.url = url;
	}

	@Override
	public void buildRenderers(ExoPlayerWrapper player) {
		if (TextUtils.isEmpty(url)) {
			player.onRenderersError(new IllegalArgumentException("No playlist URL"));
			return;
		}
		Handler handler = player.getMainHandler();
		String agent = ExoPlayerWrapper.userAgentOrDefault(context, userAgent);

		HlsSampleSource source = new HlsSampleSource(Uri.parse(url), new DefaultUriDataSource(context, agent),
				handler, player, ExoPlayerWrapper.TYPE_VIDEO);

		ExtractorRendererBuilder.onSources(context, player, source, source);
	}

	@Override
	public void cancel() {
		// Renderers are built at once in buildRenderers; there is nothing in flight to drop.
	}
}
