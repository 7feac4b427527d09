/*
 * Carries which stream fetcher version to use, one of the YOUKU_STREAM_FETCHER_ constants; the
 * value is stored without any range check.
 */
package com.bravebex.remote.events;

public class YoukuStreamFetcherEvent {

    public static final int YOUKU_STREAM_FETCHER_V1 = 1;
    public static final int YOUKU_STREAM_FETCHER_V2 = 2;
    private final int version;

    public YoukuStreamFetcherEvent(final int youkuStreamFetcherVersion) {
        this.version = youkuStreamFetcherVersion;
    }

    public int getYoukuStreamFetcherVersion() {
        return version;
    }
}
