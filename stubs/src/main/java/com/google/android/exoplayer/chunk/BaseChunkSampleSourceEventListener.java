// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener):
// the load events of the manifest-based sources (ChunkSampleSource, HlsSampleSource).
package com.google.android.exoplayer.chunk;

import java.io.IOException;

public interface BaseChunkSampleSourceEventListener {

    void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
            long mediaEndTimeMs);

    void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
            long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

    void onLoadError(int sourceId, IOException e);
}
