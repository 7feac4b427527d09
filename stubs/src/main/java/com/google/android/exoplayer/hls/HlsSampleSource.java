// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.hls.HlsSampleSource), fed by the
// playlist's URI instead of a chunk source. Preparing loads the playlist like ChunkSampleSource
// loads a manifest (same load events). A master playlist (#EXT-X-STREAM-INF) is followed to its
// first variant, which is loaded too. The duration of a media playlist is the sum of its #EXTINF
// durations when it ends with #EXT-X-ENDLIST; without #EXT-X-ENDLIST it is live and its duration
// unknown (the player never ends); a playlist without #EXTINF gets DEFAULT_DURATION_US (60 s).
package com.google.android.exoplayer.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public class HlsSampleSource extends ChunkSampleSource {

    private static final String TAG_STREAM_INF = "#EXT-X-STREAM-INF";
    private static final String TAG_MEDIA_DURATION = "#EXTINF:";
    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";

    /** Called on the event handler. */
    public interface EventListener extends BaseChunkSampleSourceEventListener {
    }

    public HlsSampleSource(Uri playlistUri, DataSource dataSource, Handler eventHandler,
            EventListener eventListener, int eventSourceId) {
        super(playlistUri, dataSource, eventHandler, eventListener, eventSourceId);
    }

    @Override
    protected long parseDurationUs(Uri playlistUri, String playlist) throws IOException {
        if (playlist.contains(TAG_STREAM_INF)) {
            String variant = firstVariant(playlist);
            if (variant == null) {
                throw new IOException("Master playlist without variants: " + playlistUri);
            }
            Uri variantUri = Uri.parse(resolve(playlistUri.toString(), variant));
            return parseMediaPlaylistDurationUs(loadManifest(variantUri));
        }
        return parseMediaPlaylistDurationUs(playlist);
    }

    private static String firstVariant(String playlist) {
        boolean afterStreamInf = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith(TAG_STREAM_INF)) {
                afterStreamInf = true;
            } else if (afterStreamInf && !line.isEmpty() && !line.startsWith("#")) {
                return line;
            }
        }
        return null;
    }

    private static String resolve(String base, String reference) throws IOException {
        try {
            return new java.net.URI(base).resolve(reference).toString();
        } catch (java.net.URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Bad variant URI: " + reference, e);
        }
    }

    private static long parseMediaPlaylistDurationUs(String playlist) {
        double seconds = 0;
        boolean anySegment = false;
        for (String line : playlist.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith(TAG_MEDIA_DURATION)) {
                String value = line.substring(TAG_MEDIA_DURATION.length());
                int comma = value.indexOf(',');
                if (comma >= 0) {
                    value = value.substring(0, comma);
                }
                try {
                    seconds += Double.parseDouble(value.trim());
                    anySegment = true;
                } catch (NumberFormatException e) {
                    // A malformed #EXTINF adds nothing.
                }
            }
        }
        if (!playlist.contains(TAG_ENDLIST)) {
            return anySegment ? C.UNKNOWN_TIME_US : DEFAULT_DURATION_US;
        }
        return anySegment ? (long) (seconds * 1000000) : DEFAULT_DURATION_US;
    }
}
