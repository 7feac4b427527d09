/*
 * Reports the progress of a video list load as a status code, with the request Bundle and, once
 * loaded, the item list and overall total. All fields are final. The shorter constructors leave
 * bundle or list null and total 0, so readers must handle those values.
 */
package com.bravebex.remote.events;

import android.os.Bundle;

import com.bravebex.remote.services.data.RemoteVideoItemDescription;

import java.util.List;

public class RemoteVideoListStateChangedEvent {

    public static final int STATUS_LOADING = 0;
    public static final int STATUS_LOADED = 1;
    public static final int STATUS_FAILED = 2;

    protected final int status;
    protected final Bundle bundle;
    protected final List<RemoteVideoItemDescription> list;
    protected final int total;

    public RemoteVideoListStateChangedEvent(final int status) {
        this.status = status;
        this.bundle = null;
        this.list = null;
        this.total = 0;
    }

    public RemoteVideoListStateChangedEvent(final int status, final Bundle bundle) {
        this.status = status;
        this.bundle = bundle;
        this.list = null;
        this.total = 0;
    }

    public RemoteVideoListStateChangedEvent(final int status, final Bundle bundle, final List<RemoteVideoItemDescription> list, final int total) {
        this.status = status;
        this.bundle = bundle;
        this.list = list;
        this.total = total;
    }

    public int getStatus() {
        return status;
    }

    public Bundle getBundle() {
        return bundle;
    }

    public List<RemoteVideoItemDescription> getList() {
        return list;
    }

    /**
     * Returns -1 when no bundle was given or when it holds no int under "requestId". Listeners use
     * this to match a response to the request it answers.
     */
    public int getRequestId() {
        if (bundle == null) return -1;
        return bundle.getInt("requestId", -1);
    }

    public int getTotal() {
        return total;
    }

}
