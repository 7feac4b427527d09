/*
 * Immutable request message naming what to fetch with one of the REQUEST_ constants, plus a
 * parameter Bundle and a video source number. Every constructor leaves bundle non-null by creating
 * an empty Bundle when none or null is given.
 */
package com.bravebex.remote.events;

import android.os.Bundle;

public class ApiRequestEvent {
    public static final int REQUEST_PLAYLISTS = 0;
    public static final int REQUEST_VIDEOLIST = 1;
    public static final int REQUEST_VIDEO = 3;
    public static final int REQUEST_STREAM = 4;
    public static final int REQUEST_RESOURCES_VIDEOLIST = 5;
    public static final int REQUEST_COMPOSITED_VIDEOLIST = 6;
    public final int request;
    public final Bundle bundle;
    public final int videoSource;

    /**
     * Uses video source 0; a null bundle is replaced in the three-argument constructor.
     */
    public ApiRequestEvent(final int request, final Bundle bundle) {
        this(request, bundle, 0);
    }

    public ApiRequestEvent(final int request, final int videoSource) {
        this.request = request;
        this.bundle = new Bundle(0);
        this.videoSource = videoSource;
    }

    public ApiRequestEvent(final int request, final Bundle bundle, final int videoSource) {
        this.request = request;
        this.bundle = bundle == null ? new Bundle() : bundle;
        this.videoSource = videoSource;
    }
}
