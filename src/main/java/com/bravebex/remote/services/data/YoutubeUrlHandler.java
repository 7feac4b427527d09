package com.bravebex.remote.services.data;

import com.bravebex.common.utils.Constants;
import com.bravebex.common.utils.HLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a YouTube video's stream list from the video pages' host (the setting
 * "bravebex.youtubePageUrl"): GET get_video_info?video_id=ID answers the video's streams, each with
 * its itag, URL (and a separate audio URL for video-only streams), size and quality, and whether
 * the video is spherical.
 */
public class YoutubeUrlHandler {
    private static final String TAG = YoutubeUrlHandler.class.getSimpleName();
    public static final String PAGE_URL_PROPERTY = "bravebex.youtubePageUrl";
    private static final int TIMEOUT_MS = 15000;

    public static class StreamsUrls {
        public String videoStream;
        public String audioStream;
    }

    private static String getPageUrl() {
        return Constants.urlSetting(PAGE_URL_PROPERTY, "https://www.youtube.com");
    }

    private static JSONObject fetchVideoInfo(String videoId) throws IOException, JSONException {
        String url = getPageUrl() + "/get_video_info?video_id=" + URLEncoder.encode(videoId, "UTF-8");
        return new JSONObject(downloadString(url, null));
    }

    /**
     * The video's streams, widest first; empty when the video lists none.
     */
    public static List<YoutubeVideoItem> fetchStreams(String videoId) throws IOException, JSONException {
        JSONArray streams = fetchVideoInfo(videoId).optJSONArray("streams");
        List<YoutubeVideoItem> result = new ArrayList<>();
        for (int i = 0; streams != null && i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            YoutubeVideoItem item = new YoutubeVideoItem(videoId, stream.optString("url", null),
                    stream.optInt("height"), stream.optInt("width"), stream.optString("quality"),
                    stream.optInt("itag"), stream.optString("mime"));
            item.setAudioUrl(stream.isNull("audioUrl") ? null : stream.optString("audioUrl", null));
            result.add(item);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * The URLs of the same stream (same itag) as the video lists it now; null when it is gone.
     */
    public static StreamsUrls fetchStreamUrl(YoutubeVideoItem item) throws IOException, JSONException {
        for (YoutubeVideoItem stream : fetchStreams(item.getUid())) {
            if (stream.getItag() == item.getItag()) {
                return toUrls(stream);
            }
        }
        return null;
    }

    /**
     * The URLs of the widest stream not wider than maxWidth, or of the narrowest one when none fits.
     */
    public static StreamsUrls fetchStreamUrl(int maxWidth, String videoId) throws IOException {
        try {
            List<YoutubeVideoItem> streams = fetchStreams(videoId);
            if (streams.isEmpty()) {
                return null;
            }
            for (YoutubeVideoItem stream : streams) {
                if (stream.getWidth() <= maxWidth) {
                    return toUrls(stream);
                }
            }
            return toUrls(streams.get(streams.size() - 1));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static boolean isYoutubeVideo360(String videoId) throws IOException, JSONException {
        return fetchVideoInfo(videoId).optBoolean("is360", false);
    }

    /**
     * The body of a GET, or an empty string when the download fails.
     */
    public static String unsafeDownloadString(String url, String userAgent) {
        try {
            return downloadString(url, userAgent);
        } catch (IOException e) {
            HLog.e(TAG, e.toString());
            return "";
        }
    }

    private static StreamsUrls toUrls(VideoItem stream) {
        StreamsUrls urls = new StreamsUrls();
        urls.videoStream = stream.getUrl();
        urls.audioStream = stream.getAudioUrl();
        return urls;
    }

    private static String downloadString(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
