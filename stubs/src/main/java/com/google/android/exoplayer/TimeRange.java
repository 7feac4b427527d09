// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.TimeRange): the range of media that a
// source can play, as reported to InfoListener.onAvailableRangeChanged. The stand-in's sources
// only report static ranges (StaticTimeRange).
package com.google.android.exoplayer;

public interface TimeRange {

    boolean isStatic();

    /** Fills out (or a new array when null) with {start, end} in ms. */
    long[] getCurrentBoundsMs(long[] out);

    /** Fills out (or a new array when null) with {start, end} in microseconds. */
    long[] getCurrentBoundsUs(long[] out);

    final class StaticTimeRange implements TimeRange {
        private final long startTimeUs;
        private final long endTimeUs;

        public StaticTimeRange(long startTimeUs, long endTimeUs) {
            this.startTimeUs = startTimeUs;
            this.endTimeUs = endTimeUs;
        }

        @Override
        public boolean isStatic() {
            return true;
        }

        @Override
        public long[] getCurrentBoundsMs(long[] out) {
            out = getCurrentBoundsUs(out);
            out[0] /= 1000;
            out[1] /= 1000;
            return out;
        }

        @Override
        public long[] getCurrentBoundsUs(long[] out) {
            if (out == null || out.length < 2) {
                out = new long[2];
            }
            out[0] = startTimeUs;
            out[1] = endTimeUs;
            return out;
        }
    }
}
