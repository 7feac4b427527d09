// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.upstream.DataSource): reads a resource.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {

    /**
     * Opens the resource; blocks.
     *
     * @return its length in bytes, or C.LENGTH_UNBOUNDED when not known
     * @throws IOException when it can't be opened (e.g. HttpDataSource.InvalidResponseCodeException)
     */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; -1 at the end of the resource. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
