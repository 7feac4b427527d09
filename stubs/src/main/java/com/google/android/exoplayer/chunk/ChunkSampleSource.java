// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.chunk.ChunkSampleSource) fed by a DASH
// manifest: the stand-in takes the manifest's URI instead of a chunk source. Preparing loads the
// manifest through the DataSource (at most MAX_MANIFEST_BYTES), reporting onLoadStarted and
// onLoadCompleted (type TYPE_MANIFEST, no format) or onLoadError, and learns the duration from the
// MPD's mediaPresentationDuration (ISO 8601, e.g. PT1M30.5S). A dynamic (live) MPD without one has
// an unknown duration; any other manifest without one gets DEFAULT_DURATION_US (60 s). When the
// duration is known, ChunkSampleSource.EventListener.onAvailableRangeChanged reports [0, duration].
// Subclasses (HlsSampleSource) parse other manifests through parseDurationUs.
package com.google.android.exoplayer.chunk;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChunkSampleSource implements SampleSource {

    /** Chunk type of a manifest load. */
    public static final int TYPE_MANIFEST = 4;
    /** Trigger of the first load. */
    public static final int TRIGGER_INITIAL = 1;
    public static final long DEFAULT_DURATION_US = 60000000;
    public static final int MAX_MANIFEST_BYTES = 1 << 20;

    private static final Pattern MPD_DURATION = Pattern.compile("mediaPresentationDuration\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern MPD_DYNAMIC = Pattern.compile("type\\s*=\\s*\"dynamic\"");
    private static final Pattern ISO_DURATION = Pattern.compile(
            "P(?:(\\d+(?:\\.\\d+)?)D)?(?:T(?:(\\d+(?:\\.\\d+)?)H)?(?:(\\d+(?:\\.\\d+)?)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");

    /** Called on the event handler. */
    public interface EventListener extends BaseChunkSampleSourceEventListener {
        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    private final Uri manifestUri;
    private final DataSource dataSource;
    protected final Handler eventHandler;
    private final BaseChunkSampleSourceEventListener eventListener;
    protected final int eventSourceId;

    private boolean prepared;
    private IOException prepareError;
    private long durationUs = C.UNKNOWN_TIME_US;

    public ChunkSampleSource(Uri manifestUri, DataSource dataSource, Handler eventHandler,
            EventListener eventListener, int eventSourceId) {
        this(manifestUri, dataSource, eventHandler, (BaseChunkSampleSourceEventListener) eventListener,
                eventSourceId);
    }

    protected ChunkSampleSource(Uri manifestUri, DataSource dataSource, Handler eventHandler,
            BaseChunkSampleSourceEventListener eventListener, int eventSourceId) {
        this.manifestUri = manifestUri;
        this.dataSource = dataSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public final synchronized void prepare(long positionUs) throws IOException {
        if (prepareError != null) {
            throw prepareError;
        }
        if (prepared) {
            return;
        }
        try {
            durationUs = parseDurationUs(manifestUri, loadManifest(manifestUri));
            prepared = true;
        } catch (IOException e) {
            prepareError = e;
            throw e;
        }
        if (durationUs != C.UNKNOWN_TIME_US && eventListener instanceof EventListener) {
            final TimeRange range = new TimeRange.StaticTimeRange(0, durationUs);
            post(new Runnable() {
                @Override
                public void run() {
                    ((EventListener) eventListener).onAvailableRangeChanged(eventSourceId, range);
                }
            });
        }
    }

    /** Loads a manifest as text, reporting the load to the listener. */
    protected final String loadManifest(Uri uri) throws IOException {
        final long startMs = SystemClock.elapsedRealtime();
        post(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadStarted(eventSourceId, C.LENGTH_UNBOUNDED, TYPE_MANIFEST, TRIGGER_INITIAL, null,
                        -1, -1);
            }
        });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            try {
                dataSource.open(new DataSpec(uri));
                byte[] buffer = new byte[8192];
                int read;
                while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    bytes.write(buffer, 0, read);
                    if (bytes.size() > MAX_MANIFEST_BYTES) {
                        throw new IOException("Manifest larger than " + MAX_MANIFEST_BYTES + " bytes: " + uri);
                    }
                }
            } finally {
                dataSource.close();
            }
        } catch (final IOException e) {
            post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onLoadError(eventSourceId, e);
                }
            });
            throw e;
        }
        final long loaded = bytes.size();
        final long endMs = SystemClock.elapsedRealtime();
        post(new Runnable() {
            @Override
            public void run() {
                eventListener.onLoadCompleted(eventSourceId, loaded, TYPE_MANIFEST, TRIGGER_INITIAL, null, -1, -1,
                        endMs, endMs - startMs);
            }
        });
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The duration that a DASH MPD declares; see the file comment. */
    protected long parseDurationUs(Uri manifestUri, String manifest) throws IOException {
        Matcher duration = MPD_DURATION.matcher(manifest);
        if (duration.find()) {
            long parsed = parseIsoDurationUs(duration.group(1));
            if (parsed != C.UNKNOWN_TIME_US) {
                return parsed;
            }
        }
        return MPD_DYNAMIC.matcher(manifest).find() ? C.UNKNOWN_TIME_US : DEFAULT_DURATION_US;
    }

    /** An ISO 8601 duration such as PT1H2M3.5S in microseconds, or C.UNKNOWN_TIME_US. */
    protected static long parseIsoDurationUs(String value) {
        Matcher matcher = ISO_DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            return C.UNKNOWN_TIME_US;
        }
        double seconds = part(matcher.group(1)) * 86400 + part(matcher.group(2)) * 3600
                + part(matcher.group(3)) * 60 + part(matcher.group(4));
        return (long) (seconds * 1000000);
    }

    private static double part(String group) {
        return group == null ? 0 : Double.parseDouble(group);
    }

    protected final void post(Runnable runnable) {
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(runnable);
        }
    }

    @Override
    public final synchronized long getDurationUs() {
        return durationUs;
    }

    @Override
    public void release() {
        // Nothing stays open after prepare.
    }
}
