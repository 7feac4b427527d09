package com.bravebex.remote.services.data;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fetches the playable streams of one Youku video. Each stream object of the Youku answer carries
 * "stream_type" (such as "flvhd", "mp4hd", "mp4hd2", "mp4hd3"), "width" and "height".
 */
public abstract class YoukuStreamFetcher {
    protected static final String TAG = YoukuStreamFetcher.class.getSimpleName();

    /**
     * Display names for Youku stream types. Types of one level share a name, so a fetcher that
     * keeps the first stream of each quality keeps one stream per level.
     */
    private static final Map<String, String> qualityNames;

    /**
     * The video's streams, widest first. Null for an empty videoId; an empty list when nothing
     * could be fetched.
     */
    public abstract List<VideoItem> getStreams(String videoId);

    /**
     * A stream of the video at url. The quality is the display name of the stream's "stream_type"
     * (the type itself when it is not a known one; the height as "<height>p" when the type is
     * missing); width and height are the stream's "width" and "height", 0 when absent.
     */
    protected VideoItem createVideoItem(JSONObject stream, String videoId, String url) {
        String streamType = stream.optString("stream_type", "");
        int width = stream.optInt("width", 0);
        int height = stream.optInt("height", 0);

        String quality;
        if (TextUtils.isEmpty(streamType)) {
            quality = height > 0 ? height + "p" : "";
        } else {
            quality = qualityNames.get(streamType);
            if (quality == null) {
                quality = streamType;
            }
        }

        // VideoItem takes the height before the width
        return new VideoItem(videoId, url, height, width, quality);
    }

    static {
        Map<String, String> names = new HashMap<>();
        names.put("3gp", "Low");
        names.put("3gphd", "Low");
        names.put("flv", "SD");
        names.put("flvhd", "SD");
        names.put("mp4sd", "SD");
        names.put("mp4", "HD");
        names.put("mp4hd", "HD");
        names.put("mp5hd", "HD");
        names.put("hd2", "Super HD");
        names.put("mp4hd2", "Super HD");
        names.put("mp4hd2v2", "Super HD");
        names.put("mp5hd2", "Super HD");
        names.put("hd3", "1080p");
        names.put("mp4hd3", "1080p");
        names.put("mp4hd3v2", "1080p");
        names.put("mp5hd3", "1080p");
        qualityNames = Collections.unmodifiableMap(names);
    }
}
