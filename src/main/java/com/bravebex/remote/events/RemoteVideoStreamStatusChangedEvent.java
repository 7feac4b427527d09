/*
 * Reports the status of a stream lookup with its request Bundle, the resolved video and audio URLs
 * and a 360-degree flag. The constructors chain toward the five-argument one, passing null URLs
 * and false for is360. Only that constructor assigns the fields.
 */
package com.bravebex.remote.events;

import android.os.Bundle;

public class RemoteVideoStreamStatusChangedEvent {
    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOADED = 1;
    public static final int STATUS_FAILED = 2;

    protected final int status;
    protected final Bundle bundle;
    protected final String url;
    protected final String audioUrl;
    protected final boolean is360;

    /**
     * Chains with a null bundle, so getRequestId and getStreamIndex both return -1.
     */
    public RemoteVideoStreamStatusChangedEvent(final int status) {
        this(status, null);
    }

    public RemoteVideoStreamStatusChangedEvent(final int status, final Bundle bundle) {
        this(status, bundle, null, null);
    }

    public RemoteVideoStreamStatusChangedEvent(final int status, final Bundle bundle, final String url, final String audioUrl) {
        this(status, bundle, url, audioUrl, false);
    }

    public RemoteVideoStreamStatusChangedEvent(final int status, final Bundle bundle, final String url, final String audioUrl, boolean is360) {
        this.status = status;
        this.bundle = bundle;
        this.url = url;
        this.audioUrl = audioUrl;
        this.is360 = is360;
    }

    public int getStatus() {
        return status;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public int getRequestId() {
        if (bundle == null) return -1;
        return bundle.getInt("requestId", -1);
    }

    public String getUrl() {
        return url;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    /**
     * Like getRequestId, this reads an int from the bundle. It returns -1 when the bundle is null
     * or the "index" key is absent.
     */
    public int getStreamIndex() {
        if (bundle == null) return -1;
        return bundle.getInt("index", -1);
    }

    public boolean isVideo360() {
        return is360;
    }
}
