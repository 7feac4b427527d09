// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.SampleSource): where a renderer's media
// comes from. The stand-in can't demux or decode, so a source only opens its resource to learn
// whether it exists and how long it is: prepare() blocks (the player calls it on its loading
// thread), may be called by several renderers sharing the source (it prepares once), and throws
// the IOException of a resource that can't be opened.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    void prepare(long positionUs) throws IOException;

    /** The duration in microseconds once prepared, or C.UNKNOWN_TIME_US. */
    long getDurationUs();

    void release();
}
