/*
 * Provides video lookups for a third source on top of ServerApiBridge, running each request
 * through executeOnThread and posting LOADING, then LOADED or FAILED, events carrying the request
 * bundle. Playlists, playlist contents and keyword searches go through one static
 * YoutubeInteraction, while stream discovery uses static YoutubeUrlHandler calls. Unlike the other
 * bridges, a video request succeeds only with a non-empty stream list, and a stream request
 * resolves separate video and audio URLs plus the isYoutubeVideo360 result instead of echoing a
 * stored URL. getVideoByProvider overrides a base-class hook, passing safe search through and
 * tagging each result with a payload bundle.
 */
package com.bravebex.remote.services.bridges;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.utils.HLog;
import com.bravebex.remote.events.RemoteVideoListStateChangedEvent;
import com.bravebex.remote.events.RemoteVideoStatusChangedEvent;
import com.bravebex.remote.events.RemoteVideoStreamStatusChangedEvent;
import com.bravebex.remote.services.data.RemoteVideoItemDescription;
import com.bravebex.remote.services.data.YoutubeInteraction;
import com.bravebex.remote.services.data.YoutubeUrlHandler;
import com.bravebex.remote.services.data.YoutubeVideoItem;
import com.bravebex.social.services.NoCertificateCheckFetcher;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class YoutubeApiBridge extends ServerApiBridge {
    private static final String TAG = YoutubeApiBridge.class.getSimpleName();

    /**
     * Built once when the class loads and shared by every instance and every task, so all requests
     * use the same transport, JSON factory and fetcher.
     */
    private static final YoutubeInteraction interaction = new YoutubeInteraction(new NetHttpTransport(), new JacksonFactory(), new NoCertificateCheckFetcher());

    public YoutubeApiBridge(EventBus eventBus, ExecutorService executor) {
        super(eventBus, executor);
    }

    @Override
    public void requestPlaylists(final Bundle request) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                // An empty uid fails with no LOADING event; count defaults to 50.
                String uid = request.getString("uid");
                int count = request.getInt("count", 50);
                List<RemoteVideoItemDescription> result = null;

                // states: 0 - loading, 1 - ready, 2 - failed
                if (TextUtils.isEmpty(uid))
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, request));
                    try {
                        result = interaction.getPlaylistForChannel(uid, count);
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
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                String uid = request.getString("uid");
                String keywords = request.getString("keywords");
                boolean isSafeSearch = request.getBoolean("IsSafeSearch", true);
                int count = request.getInt("count", 50);
                List<RemoteVideoItemDescription> result = null;

                // Fails without LOADING only when both uid and keywords are empty; e.g. uid ""
                // with keywords "cats" runs the keyword search.
                if (TextUtils.isEmpty(uid) && TextUtils.isEmpty(keywords))
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoListStateChangedEvent(RemoteVideoListStateChangedEvent.STATUS_LOADING, request));
                    try {
                        // A non-empty uid is read as a playlist id and wins over keywords; type,
                        // defaulting to 0, and isSafeSearch affect only the keyword search.
                        if (!TextUtils.isEmpty(uid))
                            result = interaction.getVideosForPlaylist(uid, count);
                        else
                            result = interaction.getVideosByKeyword(keywords, count, request.getInt("type", 0), isSafeSearch);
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
    public void requestVideo(final Bundle request) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                String uid = request.getString("uid");
                List result = null;
                if (TextUtils.isEmpty(uid))
                    eventBus.post(new RemoteVideoStatusChangedEvent(RemoteVideoStatusChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoStatusChangedEvent(RemoteVideoStatusChangedEvent.STATUS_LOADING, request));
                    try {
                        result = YoutubeUrlHandler.fetchStreams(uid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.e(TAG, e.toString());
                    }
                    // Stricter than the other bridges: fetchStreams returning an empty list posts
                    // FAILED, still attaching that empty list to the event.
                    boolean isSuccess = result != null && !result.isEmpty();
                    eventBus.post(new RemoteVideoStatusChangedEvent(isSuccess ? RemoteVideoStatusChangedEvent.STATUS_LOADED : RemoteVideoStatusChangedEvent.STATUS_FAILED, request, result));
                }
            }
        });
    }

    @Override
    public void requestStream(final Bundle request) {
        executeOnThread(new Runnable() {
            @Override
            public void run() {
                YoutubeVideoItem item = request.getParcelable("item");
                if (item == null)
                    eventBus.post(new RemoteVideoStreamStatusChangedEvent(RemoteVideoStreamStatusChangedEvent.STATUS_FAILED, request));
                else {
                    eventBus.post(new RemoteVideoStreamStatusChangedEvent(RemoteVideoStreamStatusChangedEvent.STATUS_LOADING, request));
                    YoutubeUrlHandler.StreamsUrls urls = null;
                    // Stays false unless both calls below succeed.
                    boolean is360 = false;
                    try {
                        urls = YoutubeUrlHandler.fetchStreamUrl(item);
                        // Runs after fetchStreamUrl, so if it throws, the catch discards the
                        // already fetched urls and the request fails.
                        is360 = YoutubeUrlHandler.isYoutubeVideo360(item.getUid());
                    } catch (Exception e) {
                        e.printStackTrace();
                        HLog.e(TAG, e.toString());
                        urls = null;
                    }
                    // Only the video stream URL is checked; audioStream is passed on as it came,
                    // and a null or empty video URL fails even without an exception.
                    if (urls == null || TextUtils.isEmpty(urls.videoStream)) {
                        eventBus.post(new RemoteVideoStreamStatusChangedEvent(RemoteVideoStreamStatusChangedEvent.STATUS_FAILED, request));
                    } else
                        eventBus.post(new RemoteVideoStreamStatusChangedEvent(RemoteVideoStreamStatusChangedEvent.STATUS_LOADED, request, urls.videoStream, urls.audioStream, is360));
                }
            }
        });
    }

    @Override
    protected List<RemoteVideoItemDescription> getVideoByProvider(String keyword, int count, int type, String tag, boolean isSafeSearch) {
        List<RemoteVideoItemDescription> items = null;
        try {
            items = interaction.getVideosByKeyword(keyword, count, type, isSafeSearch);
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
}
