/*
 * Serves keyword video searches and per-video stream lookups for the Facebook source on a
 * background executor, reporting progress as bus events. Each supported request posts LOADING,
 * calls FacebookRequests, then posts LOADED with the result, or FAILED when the call returned null
 * or threw. A missing input skips straight to FAILED. The other request types throw
 * UnsupportedOperationException on the caller's thread. After dismiss, new requests are dropped
 * because the executor reference is cleared.
 */
package com.bravebex.remote.services.bridges;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.utils.HLog;
import com.bravebex.remote.events.RemoteVideoListStateChangedEvent;
import com.bravebex.remote.events.RemoteVideoStatusChangedEvent;
import com.bravebex.remote.services.data.FacebookRequests;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.remote.services.data.VideoItem;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class FacebookApiBridge implements IRemoteVideoSourceApiBridge {
    private static final String logTag = FacebookApiBridge.class.getSimpleName();

    private EventBus eventBus;
    private ExecutorService threadExecutor;

    public FacebookApiBridge(EventBus eventBus, ExecutorService threadExecutor) {
        this.eventBus = eventBus;
        this.threadExecutor = threadExecutor;
    }

    @Override
    public void requestPlaylists(final Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    // event states: 0 = loading, 1 = success, 2 = failure
    @Override
    public void requestListOfVideos(final Bundle bundle) {
        // The request runs only if the executor is live; otherwise no event at all is posted for
        // it.
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                String keywords = bundle.getString("keywords");
                // An empty or missing "keywords" value posts FAILED without a preceding LOADING
                // event.
                if (TextUtils.isEmpty(keywords)) {
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_FAILED, bundle));
                    return;
                }
                eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, bundle));
                List<RemoteVideoItemDescription> videos = null;
                try {
                    videos = FacebookRequests.getVideos(keywords);
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.e(logTag, e.toString());
                }
                // Exceptions are caught above, so a thrown error and a null result both end as
                // FAILED; the count argument here is the literal -1.
                eventBus.post(new RemoteVideoListStateChangedEvent(videos != null ? RemoteVideoListStateChangedEvent.STATUS_LOADED
                        : RemoteVideoListStateChangedEvent.STATUS_FAILED, bundle, videos, -1));
            }
        });
    }

    @Override
    public void requestVideo(final Bundle bundle) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                String uid = bundle.getString("uid");
                if (TextUtils.isEmpty(uid)) {
                    eventBus.post(new RemoteVideoStatusChangedEvent(RemoteVideoStatusChangedEvent.STATUS_FAILED, bundle));
                    return;
                }
                eventBus.post(new RemoteVideoStatusChangedEvent(RemoteVideoStatusChangedEvent.STATUS_LOADING, bundle));
                List<VideoItem> streams = null;
                try {
                    // The owner id comes from a nested "payloads" bundle and the token from the
                    // "facebookToken" key written by RemoteVideoApiService; either may be null and
                    // is passed on as it is.
                    Bundle payloads = bundle.getBundle("payloads");
                    String ownerId = payloads != null ? payloads.getString("ownerFacebookId") : null;
                    String token = bundle.getString("facebookToken", null);
                    streams = FacebookRequests.getStreams(uid, ownerId, token);
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.e(logTag, e.toString());
                }

                eventBus.post(new RemoteVideoStatusChangedEvent(
                    streams != null ? RemoteVideoStatusChangedEvent.STATUS_LOADED : RemoteVideoStatusChangedEvent.STATUS_FAILED,
                    bundle, streams));
            }
        });
    }

    @Override
    public void requestStream(Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestResourcesVideolist(Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestCompositedVideolist(Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    /**
     * Shuts down the executor it was given, which RemoteVideoApiService shares with its other
     * bridges, and clears the reference so executeOnThread rejects later tasks; tasks already
     * queued still run after shutdown.
     */
    @Override
    public void dismiss() {
        HLog.d(logTag, "dismiss");
        try {
            threadExecutor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        threadExecutor = null;
    }

    private void executeOnThread(Runnable task) {
        if (threadExecutor != null && !threadExecutor.isShutdown() && !threadExecutor.isTerminated()) {
            threadExecutor.execute(task);
        }
    }
}
