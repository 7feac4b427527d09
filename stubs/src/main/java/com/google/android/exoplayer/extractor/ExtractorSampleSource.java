// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.extractor.ExtractorSampleSource): a
// progressive media file (mp4, webm, mp3, ...) behind a URI. It can't demux, so preparing opens
// the URI through its DataSource, reads nothing and closes it: a URI that can't be opened (e.g.
// an HTTP error status or an unknown host) fails preparation with that IOException, which is also
// reported to EventListener.onLoadError. The duration is learnt from the resource's length at a
// fixed BYTES_PER_SECOND (1 Mbit/s), at least MIN_DURATION_US; a resource of unknown length
// (no Content-Length) gets DEFAULT_DURATION_US (60 s).
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {

    public static final long BYTES_PER_SECOND = 125000;
    public static final long MIN_DURATION_US = 1000000;
    public static final long DEFAULT_DURATION_US = 60000000;

    /** Called on the event handler. */
    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private final Uri uri;
    private final DataSource dataSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    private boolean prepared;
    private IOException prepareError;
    private long durationUs = C.UNKNOWN_TIME_US;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Handler eventHandler,
            EventListener eventListener, int eventSourceId) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public synchronized void prepare(long positionUs) throws IOException {
        if (prepareError != null) {
            throw prepareError;
        }
        if (prepared) {
            return;
        }
        try {
            long length;
            try {
                length = dataSource.open(new DataSpec(uri));
            } finally {
                dataSource.close();
            }
            durationUs = length == C.LENGTH_UNBOUNDED
                    ? DEFAULT_DURATION_US
                    : Math.max(MIN_DURATION_US, length * 1000000 / BYTES_PER_SECOND);
            prepared = true;
        } catch (final IOException e) {
            prepareError = e;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(eventSourceId, e);
                    }
                });
            }
            throw e;
        }
    }

    @Override
    public synchronized long getDurationUs() {
        return durationUs;
    }

    @Override
    public void release() {
        // Nothing stays open after prepare.
    }
}
