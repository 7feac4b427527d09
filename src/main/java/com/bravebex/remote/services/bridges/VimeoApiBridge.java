/*
 * Serves video lookups for one remote source by running each request on a supplied ExecutorService
 * and reporting results through an EventBus instead of return values. Each working request method
 * reads its parameters from a Bundle, posts a LOADING event, calls VimeoRequests or inspects the
 * bundle, and then posts LOADED or FAILED carrying the same request bundle so subscribers can
 * match replies to requests. The executor is shared state: dismiss shuts it down and clears it,
 * after which runOnExecutor drops new tasks without posting anything. Resource and composited
 * video lists throw at once on the caller's thread.
 */
package com.bravebex.remote.services.bridges;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.utils.HLog;
import com.bravebex.remote.events.RemoteVideoListStateChangedEvent;
import com.bravebex.remote.events.RemoteVideoStatusChangedEvent;
import com.bravebex.remote.events.RemoteVideoStreamStatusChangedEvent;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.remote.services.data.VideoItem;
import com.bravebex.remote.services.data.VimeoRequests;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class VimeoApiBridge implements IRemoteVideoSourceApiBridge {
    private static final String TAG = VimeoApiBridge.class.getSimpleName();

    private EventBus eventBus = null;
    private ExecutorService executor = null;
    private VimeoRequests requests = null;

    public VimeoApiBridge(EventBus eventBus, ExecutorService executor, VimeoRequests requests) {
        this.eventBus = eventBus;
        this.executor = executor;
        this.requests = requests;
    }

    @Override
    public void requestPlaylists(final Bundle request) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // An empty or missing uid fails at once with no LOADING event; otherwise
                // subscribers see LOADING and then exactly one of LOADED or FAILED. Count defaults
                // to 50 when the bundle lacks it.
                String uid = request.getString("uid");
                int count = request.getInt("count", 50);
                List<RemoteVideoItemDescription> result = null;

                // states: 0 - loading, 1 - ready, 2 - failed
                if (TextUtils.isEmpty(uid))
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, request));
                    // Any exception is logged and swallowed, leaving result null so it maps to
                    // FAILED; a returned empty list still counts as LOADED.
                    try {
                        result = requests.getVideosByChannelId(uid, count);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.e(TAG, e.toString());
                    }
                    eventBus.post(new RemoteVideoListStateChangedEvent(result == null ? RemoteVideoListStateChangedEvent.STATUS_FAILED : RemoteVideoListStateChangedEvent.STATUS_LOADED, request, result, -1));
                }
            }
        });
    }

    @Override
    public void requestListOfVideos(final Bundle request) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // Unlike requestPlaylists there is no empty check, so LOADING is always posted
                // first; a set uid wins over keywords, e.g. uid "abc" with keywords "cats" lists
                // the channel's videos and ignores the keywords.
                String uid = request.getString("uid");
                String keywords = request.getString("keywords");
                int count = request.getInt("count", 50);

                eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, request));
                List<RemoteVideoItemDescription> result = null;
                try {
                    if (!TextUtils.isEmpty(uid))
                        result = requests.getVideosByChannelId(uid, count);
                    else
                        result = requests.getVideosByKeyword(keywords, count);
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.e(TAG, e.toString());
                }
                eventBus.post(new RemoteVideoListStateChangedEvent(result == null ? RemoteVideoListStateChangedEvent.STATUS_FAILED : RemoteVideoListStateChangedEvent.STATUS_LOADED, request, result, -1));
            }
        });
    }

    @Override
    public void requestVideo(final Bundle request) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                String uid = request.getString("uid");
                List<VideoItem> result = null;
                if (TextUtils.isEmpty(uid))
                    eventBus.post(new RemoteVideoStatusChangedEvent(RemoteVideoStatusChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoStatusChangedEvent(RemoteVideoStatusChangedEvent.STATUS_LOADING, request));
                    try {
                        result = requests.getStreams(uid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.e(TAG, e.toString());
                    }
                    eventBus.post(new RemoteVideoStatusChangedEvent(result == null ? RemoteVideoStatusChangedEvent.STATUS_FAILED : RemoteVideoStatusChangedEvent.STATUS_LOADED, request, result));
                }
            }
        });
    }

    @Override
    public void requestStream(final Bundle request) {
        runOnExecutor(new Runnable() {
            @Override
            public void run() {
                // No network call happens here: the stream URL is whatever the item already
                // carries, so a missing item or a null URL yields FAILED and otherwise LOADED
                // echoes that URL with a null second stream.
                VideoItem item = request.getParcelable("item");
                if (item == null)
                    eventBus.post(new RemoteVideoStreamStatusChangedEvent(RemoteVideoStreamStatusChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoStreamStatusChangedEvent(RemoteVideoStreamStatusChangedEvent.STATUS_LOADING, request));
                    if (item.getUrl() == null)
                        eventBus.post(new RemoteVideoStreamStatusChangedEvent(RemoteVideoStreamStatusChangedEvent.STATUS_FAILED, request));
                    else
                        eventBus.post(new RemoteVideoStreamStatusChangedEvent(RemoteVideoStreamStatusChangedEvent.STATUS_LOADED, request, item.getUrl(), null));
                }
            }
        });
    }

    @Override
    public void requestResourcesVideolist(final Bundle request) {
        // Throws synchronously on the caller's thread rather than posting FAILED, so no event
        // reaches subscribers for this request.
        throw new UnsupportedOperationException("VimeoApiBridge.requestResourcesVideolist");
    }

    @Override
    public void requestCompositedVideolist(final Bundle request) {
        throw new UnsupportedOperationException("VimeoApiBridge.requestCompositedVideolist");
    }

    @Override
    public void dismiss() {
        HLog.d(TAG, "dismiss");
        try {
            // shutdown refuses new work but lets already queued tasks run, so events for earlier
            // requests may still arrive after dismiss; exceptions here are only printed.
            executor.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing the field makes runOnExecutor ignore later requests; a second dismiss then
        // calls shutdown on null, which the catch absorbs.
        executor = null;
    }

    private void runOnExecutor(final Runnable task) {
        // Tasks arriving when the executor is cleared, shut down or terminated are dropped, so the
        // caller gets no event at all, not even FAILED.
        if (executor != null && !executor.isShutdown() && !executor.isTerminated())
            executor.execute(task);
    }
}
