package com.bravebex.remote.services.data;

import android.os.Bundle;

import com.bravebex.infrastructure.network.IFetcher;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;

import in.bravebex.social.data.SocialResources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists YouTube playlists and videos through the YouTube Data API v3. The API's root URL is the
 * setting "bravebex.youtubeApiUrl" and its key the setting "bravebex.youtubeApiKey" (empty unless
 * set).
 */
public class YoutubeInteraction {
    public static final String ROOT_URL_PROPERTY = "bravebex.youtubeApiUrl";
    public static final String API_KEY_PROPERTY = "bravebex.youtubeApiKey";
    private static final List<String> SNIPPET = Collections.singletonList("snippet");
    private static final List<String> VIDEO_TYPE_QUERIES = Arrays.asList("", "3d", "360", "180", "270");

    private final HttpTransport transport;
    private final JsonFactory jsonFactory;
    private final IFetcher fetcher;

    public YoutubeInteraction(HttpTransport transport, JsonFactory jsonFactory, IFetcher fetcher) {
        this.transport = transport;
        this.jsonFactory = jsonFactory;
        this.fetcher = fetcher;
    }

    /**
     * Built for each call, so a changed root URL applies at once.
     */
    private YouTube youtube() {
        return new YouTube.Builder(transport, jsonFactory, null)
                .setApplicationName("bravebex")
                .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, YouTube.DEFAULT_ROOT_URL))
                .build();
    }

    private static String key() {
        return System.getProperty(API_KEY_PROPERTY, "");
    }

    public List<RemoteVideoItemDescription> getPlaylistForChannel(String channelId, int max) throws IOException {
        List<Playlist> playlists = youtube().playlists().list(SNIPPET).setChannelId(channelId)
                .setMaxResults((long) max).setKey(key()).execute().getItems();
        List<RemoteVideoItemDescription> result = new ArrayList<>();
        for (Playlist playlist : playlists) {
            result.add(describe(playlist.getId(), playlist.getSnippet().getTitle(),
                    playlist.getSnippet().getDescription(), playlist.getSnippet().getThumbnails(), null));
        }
        return result;
    }

    public List<RemoteVideoItemDescription> getVideosForPlaylist(String playlistId, int max) throws IOException {
        List<PlaylistItem> items = youtube().playlistItems().list(SNIPPET).setPlaylistId(playlistId)
                .setMaxResults((long) max).setKey(key()).execute().getItems();
        List<String> ids = new ArrayList<>();
        for (PlaylistItem item : items) {
            ids.add(item.getSnippet().getResourceId().getVideoId());
        }
        return describeVideos(ids);
    }

    /**
     * videoType: 0 2D, 1 3D, 2 360, 3 180, 4 270; safeSearch filters out restricted videos.
     */
    public List<RemoteVideoItemDescription> getVideosByKeyword(String keywords, int max, int videoType, boolean safeSearch) throws IOException {
        String typeQuery = videoType > 0 && videoType < VIDEO_TYPE_QUERIES.size() ? VIDEO_TYPE_QUERIES.get(videoType) : "";
        YouTube.Search.List search = youtube().search().list(SNIPPET)
                .setQ(typeQuery.isEmpty() ? keywords : keywords + " " + typeQuery)
                .setType(Collections.singletonList("video"))
                .setSafeSearch(safeSearch ? "strict" : "none")
                .setMaxResults((long) max).setKey(key());
        if (videoType == 1) {
            search.setVideoDimension("3d");
        }
        List<String> ids = new ArrayList<>();
        for (SearchResult item : search.execute().getItems()) {
            ids.add(item.getId().getVideoId());
        }
        return describeVideos(ids);
    }

    /**
     * Reads the videos' snippets and projections, in the order of the given ids.
     */
    private List<RemoteVideoItemDescription> describeVideos(List<String> ids) throws IOException {
        List<RemoteVideoItemDescription> result = new ArrayList<>();
        if (ids.isEmpty()) {
            return result;
        }
        List<Video> videos = youtube().videos().list(Arrays.asList("snippet", "contentDetails"))
                .setId(ids).setKey(key()).execute().getItems();
        Map<String, Video> byId = new HashMap<>();
        for (Video video : videos) {
            byId.put(video.getId(), video);
        }
        for (String id : ids) {
            Video video = byId.get(id);
            if (video == null) {
                continue;
            }
            List<String> metaTags = new ArrayList<>();
            if (video.getSnippet().getTags() != null) {
                for (String tag : video.getSnippet().getTags()) {
                    metaTags.add(tag.toLowerCase(Locale.ENGLISH));
                }
            }
            if (video.getContentDetails() != null && "360".equals(video.getContentDetails().getProjection())
                    && !metaTags.contains("360")) {
                metaTags.add("360");
            }
            result.add(describe(id, video.getSnippet().getTitle(), video.getSnippet().getDescription(),
                    video.getSnippet().getThumbnails(), metaTags));
        }
        return result;
    }

    private static RemoteVideoItemDescription describe(String id, String title, String description,
                                                       ThumbnailDetails thumbnails, List<String> metaTags) {
        RemoteVideoItemDescription item = new RemoteVideoItemDescription();
        item.setSchemeId(SocialResources.encodeResource(SocialResources.TYPE_YOUTUBE, id));
        item.setTitle(title);
        item.setDescription(description);
        item.setIcon(thumbnailUrl(thumbnails));
        Bundle payloads = new Bundle();
        payloads.putString("icon", item.getIcon());
        payloads.putString("title", title);
        if (metaTags != null) {
            item.setMetaTags(metaTags);
            payloads.putStringArray("metaTags", metaTags.toArray(new String[0]));
        }
        item.setPayloads(payloads);
        return item;
    }

    private static String thumbnailUrl(ThumbnailDetails thumbnails) {
        if (thumbnails == null) {
            return null;
        }
        for (Thumbnail thumbnail : Arrays.asList(thumbnails.getHigh(), thumbnails.getMedium(), thumbnails.getDefault())) {
            if (thumbnail != null) {
                return thumbnail.getUrl();
            }
        }
        return null;
    }
}
