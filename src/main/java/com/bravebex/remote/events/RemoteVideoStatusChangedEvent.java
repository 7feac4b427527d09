/*
 * Reports a video load's status with its request Bundle and, when supplied, a list of VideoItem
 * results. Unlike the list-state event, it carries no total. The shorter constructors leave bundle
 * and list null.
 */
package com.bravebex.remote.events;

import android.os.Bundle;

import com.bravebex.remote.services.data.VideoItem;

import java.util.List;

public class RemoteVideoStatusChangedEvent {

    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOADED = 1;
    public static final int STATUS_FAILED = 2;

    protected final int status;
    protected final Bundle bundle;
    protected final List<VideoItem> list;

    public RemoteVideoStatusChangedEvent(final int status) {
        this.status = status;
        this.bundle = null;
        this.list = null;
    }

    public RemoteVideoStatusChangedEvent(final int status, final Bundle bundle) {
        this.status = status;
        this.bundle = bundle;
        this.list = null;
    }

    public RemoteVideoStatusChangedEvent(final int status, final Bundle bundle, final List<VideoItem> list) {
        this.status = status;
        this.bundle = bundle;
        this.list = list;
    }

    public int getStatus() {
        return status;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public List<VideoItem> getList() {
        return list;
    }

    /**
     * Yields -1 when bundle is null or has no int under "requestId". A status built without a
     * bundle therefore never matches a real request id.
     */
    public int getRequestId() {
        if (bundle == null) return -1;
        return bundle.getInt("requestId", -1);
    }

}
