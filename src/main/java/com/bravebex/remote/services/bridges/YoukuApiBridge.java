/*
 * Provides video lookups for a second source on top of ServerApiBridge, using its eventBus and
 * executeOnThread to run each request off the caller and post LOADING, then LOADED or FAILED, with
 * the original request bundle. Lists and playlists come from static YoukuRequests calls, while a
 * video's streams go through a YoukuStreamFetcher built on the first requestVideo and cached for
 * later ones. The fetcher version is read from a sticky event on the bus, so only a version
 * published before that first call takes effect. getVideoByProvider overrides a base-class hook
 * and tags each search result with a payload bundle.
 */
package com.bravebex.remote.services.bridges;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.utils.HLog;
import com.bravebex.remote.events.RemoteVideoListStateChangedEvent;
import com.bravebex.remote.events.RemoteVideoStatusChangedEvent;
import com.bravebex.remote.events.RemoteVideoStreamStatusChangedEvent;
import com.bravebex.remote.events.YoukuStreamFetcherEvent;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.remote.services.data.VideoItem;
import com.bravebex.remote.services.data.YoukuRequests;
import com.bravebex.remote.services.data.YoukuStreamFetcher;
import com.bravebex.remote.services.data.YoukuStreamFetcherV1;
import com.bravebex.remote.services.data.YoukuStreamFetcherV2;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class YoukuApiBridge extends ServerApiBridge {
    private static final String TAG = YoukuApiBridge.class.getSimpleName();
    /**
     * Null until the first requestVideo; once set it is never replaced, so later changes to the
     * sticky version event are not picked up.
     */
    private YoukuStreamFetcher streamFetcher = null;

    public YoukuApiBridge(EventBus eventBus, ExecutorService executor) {
        super(eventBus, executor);
    }

    @Override
    public void requestListOfVideos(final Bundle request) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                String uid = request.getString("uid");
                String keywords = request.getString("keywords");
                int count = request.getInt("count", 50);
                // getInt without a default yields 0 when type is absent; it only matters for the
                // keyword search below.
                int type = request.getInt("type");

                // states: 0 - loading, 1 - ready, 2 - failed
                eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, request));
                List<RemoteVideoItemDescription> result = null;
                try {
                    // A non-empty uid is treated as a playlist id and wins over keywords; with
                    // neither set, the keyword search still runs with whatever keywords holds, and
                    // LOADING has already been posted either way.
                    if (!TextUtils.isEmpty(uid))
                        result = YoukuRequests.getVideosByPlaylistId(uid, count);
                    else
                        result = YoukuRequests.getVideosByKeyword(keywords, count, type);
                } catch (Exception e) {
                    e.printStackTrace();
                    HLog.e(TAG, e.toString());
                }
                // Null from an exception maps to FAILED; an empty list is reported as LOADED.
                eventBus.post(new RemoteVideoListStateChangedEvent(result == null ? RemoteVideoListStateChangedEvent.STATUS_FAILED : RemoteVideoListStateChangedEvent.STATUS_LOADED, request, result, -1));
            }
        });
    }

    @Override
    public void requestVideo(final Bundle request) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                // An empty uid fails without a LOADING event; otherwise LOADING precedes the final
                // status.
                String uid = request.getString("uid");
                List<VideoItem> result = null;
                if (TextUtils.isEmpty(uid))
                    eventBus.post(new RemoteVideoStatusChangedEvent(RemoteVideoStatusChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoStatusChangedEvent(RemoteVideoStatusChangedEvent.STATUS_LOADING, request));
                    try {
                        // Lazy creation sits inside the try, so an error while building the
                        // fetcher is reported as FAILED just like a fetch error.
                        if (streamFetcher == null) streamFetcher = createStreamFetcher();
                        result = streamFetcher.getStreams(uid);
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
    public void requestPlaylists(final Bundle request) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                String uid = request.getString("uid");
                int count = request.getInt("count", 50);
                int type = request.getInt("type");
                List<RemoteVideoItemDescription> result = null;

                if (TextUtils.isEmpty(uid))
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, request));
                    try {
                        // Unlike the list request, playlists also pass type, which is 0 when the
                        // bundle omits it.
                        result = YoukuRequests.getPlaylistsForUser(uid, count, type);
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
    public void requestStream(final Bundle request) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                // No lookup is made: a missing item or a null URL on it posts FAILED, otherwise
                // LOADED echoes the item's stored URL with a null second stream.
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
    protected List<RemoteVideoItemDescription> getVideoByProvider(String keyword, int count, int type, String tag, boolean isSafeSearch) {
        // Returns the keyword results with each item's payload replaced by a new Bundle holding
        // its icon and title, plus a one-element metaTags array when tag is non-null; e.g. tag
        // "music" gives metaTags ["music"]. Any exception, even mid-loop, returns null so no
        // partly decorated list escapes.
        List<RemoteVideoItemDescription> items = null;
        try {
            // isSafeSearch is not passed to the Youku search
            items = YoukuRequests.getVideosByKeyword(keyword, count, type);
            if (null != items) {
                for (RemoteVideoItemDescription item : items) {
                    Bundle bundle = new Bundle();
                    bundle.putString("icon", item.getIcon());
                    bundle.putString("title", item.getTitle());
                    if (tag != null)
                        bundle.putStringArray("metaTags", new String[]{tag});
                    item.setPayloads(bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            HLog.e(TAG, e.toString());
            items = null;
        }
        return items;
    }

    private YoukuStreamFetcher createStreamFetcher() {
        // getStickyEvent returns the most recently posted YoukuStreamFetcherEvent, or null if none
        // was ever posted.
        final YoukuStreamFetcherEvent message = eventBus.getStickyEvent(YoukuStreamFetcherEvent.class);
        if (null != message) {
            // V1 is used only when the sticky event asks for it; no event or an unrecognised
            // version falls through to V2.
            switch (message.getYoukuStreamFetcherVersion()) {
                case YoukuStreamFetcherEvent.YOUKU_STREAM_FETCHER_V1:
                    return new YoukuStreamFetcherV1();
                case YoukuStreamFetcherEvent.YOUKU_STREAM_FETCHER_V2:
                    return new YoukuStreamFetcherV2();
            }
        }
        return new YoukuStreamFetcherV2();
    }
}
