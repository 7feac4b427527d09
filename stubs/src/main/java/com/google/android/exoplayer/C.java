// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.C): the shared constants that the
// stand-in's sources and data sources use.
package com.google.android.exoplayer;

public final class C {
    /** A length that is not known, e.g. an HTTP answer without Content-Length. */
    public static final long LENGTH_UNBOUNDED = -1;
    /** A duration or position that is not known, e.g. a live stream's duration. */
    public static final long UNKNOWN_TIME_US = -1L;

    private C() {
    }
}
