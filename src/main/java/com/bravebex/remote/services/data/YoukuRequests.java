package com.bravebex.remote.services.data;

import android.os.Bundle;
import android.text.TextUtils;

import com.bravebex.common.utils.HLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Youku video lists: search by keyword, the videos of a playlist and the playlists of a user.
 *
 * The lists come from a Youku open-API-style service whose root URL is the system property
 * "bravebex.youkuApiUrl" (read on each request). It has no default: while the property is unset
 * or empty, every list request returns null (a failure) without any network access. An optional
 * client id is sent as "client_id" when the system property "bravebex.youkuClientId" is set.
 *
 * Requests (all GET, with "count" and the 1-based "page"):
 * - {root}/searches/video/by_keyword.json?keyword=
 * - {root}/playlists/videos.json?playlist_id=
 * - {root}/playlists/by_user.json?user_id=
 *
 * Answers are JSON objects with "total" and a "videos" array (each {"id", "title", "thumbnail",
 * "bigThumbnail", "link", "duration", "description", "published", "view_count", "comment_count",
 * "user": {"name"}}) or a "playlists" array (each {"id", "name", "thumbnail", "link", "duration",
 * "description", "published", "view_count"}). An answer with "error", a non-2xx status or no
 * such array on the first page is a failure.
 */
public class YoukuRequests {
    private static final String TAG = YoukuRequests.class.getSimpleName();
    private static final String API_URL_PROPERTY = "bravebex.youkuApiUrl";
    private static final String CLIENT_ID_PROPERTY = "bravebex.youkuClientId";
    private static final int MAX_PAGE_SIZE = 100;
    private static final int TIMEOUT_MS = 15000;

    /**
     * Words added to a search for video types 1 to 4 (3D, 360, 180, 270); type 0 (2D) and other
     * values add nothing.
     */
    private static final String[] typeKeywords = {null, "3D", "360", "180", "270"};

    /**
     * Youku stream_type to the "type" parameter of the m3u8 playlist URL. Stream types not listed
     * are used as they are.
     */
    public static final Map<String, String> videoTypeMap;

    /**
     * Up to count videos of the playlist. Empty for an empty id or count <= 0; null on failure.
     */
    public static List<RemoteVideoItemDescription> getVideosByPlaylistId(String playlistId, int count) {
        HLog.i(TAG, "get videos by playlist id " + playlistId);
        if (TextUtils.isEmpty(playlistId) || count <= 0) {
            return new ArrayList<RemoteVideoItemDescription>();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("playlist_id", playlistId);
        return fetchList("/playlists/videos.json", parameters, "videos", count);
    }

    /**
     * Up to count videos found for the keyword. For types 1 to 4 the type's word ("3D", "360",
     * "180", "270") is added to the query unless the keyword already holds it, so a search in a
     * 360 channel finds 360 videos. Empty when there is nothing to search or count <= 0; null on
     * failure.
     */
    public static List<RemoteVideoItemDescription> getVideosByKeyword(String keyword, int count, int type) {
        HLog.i(TAG, "get videos by keyword " + keyword + " type " + type);
        String query = buildQuery(keyword, type);
        if (TextUtils.isEmpty(query) || count <= 0) {
            return new ArrayList<RemoteVideoItemDescription>();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("keyword", query);
        return fetchList("/searches/video/by_keyword.json", parameters, "videos", count);
    }

    /**
     * Up to count playlists of the user. Each item's id (scheme id "youku:<playlistId>") is the
     * playlist id to pass to getVideosByPlaylistId. type is not used: the playlist listing has no
     * such filter. Empty for an empty uid or count <= 0; null on failure.
     */
    public static List<RemoteVideoItemDescription> getPlaylistsForUser(String uid, int count, int type) {
        HLog.i(TAG, "get playlists for user " + uid);
        if (TextUtils.isEmpty(uid) || count <= 0) {
            return new ArrayList<RemoteVideoItemDescription>();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("user_id", uid);
        return fetchList("/playlists/by_user.json", parameters, "playlists", count);
    }

    /**
     * GETs url and returns the body of a 2xx answer; null for any other status, an empty or bad
     * url, or a network error.
     */
    public static String HttpGetRequest(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String body = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code / 100 == 2) {
                body = readString(connection.getInputStream());
            } else {
                HLog.w(TAG, String.format(Locale.ENGLISH, "HttpGetRequest error, code %d, url %s", code, url));
            }
        } catch (IOException | RuntimeException e) {
            HLog.e(TAG, "HttpGetRequest failed: " + e.toString());
            body = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return body;
    }

    /**
     * The configured API root without trailing slashes, or null when it is not set.
     */
    private static String getApiUrl() {
        String url = System.getProperty(API_URL_PROPERTY, "").trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.isEmpty() ? null : url;
    }

    private static String buildQuery(String keyword, int type) {
        String query = keyword == null ? "" : keyword.trim();
        if (type > 0 && type < typeKeywords.length) {
            String typeKeyword = typeKeywords[type];
            if (!query.toLowerCase(Locale.ENGLISH).contains(typeKeyword.toLowerCase(Locale.ENGLISH))) {
                query = query.isEmpty() ? typeKeyword : query + " " + typeKeyword;
            }
        }
        return query;
    }

    /**
     * Reads pages until count items are collected or the list ends. A failure on the first page
     * gives null; a failure on a later page ends the list with what was read so far.
     */
    private static List<RemoteVideoItemDescription> fetchList(String path, Map<String, String> parameters,
                                                              String arrayName, int count) {
        String apiUrl = getApiUrl();
        if (apiUrl == null) {
            HLog.w(TAG, "Youku API is not configured (system property " + API_URL_PROPERTY + " is not set)");
            return null;
        }

        boolean playlists = "playlists".equals(arrayName);
        int pageSize = Math.min(count, MAX_PAGE_SIZE);
        List<RemoteVideoItemDescription> result = new ArrayList<>();

        for (int page = 1; result.size() < count; page++) {
            String json = HttpGetRequest(buildUrl(apiUrl, path, parameters, pageSize, page));
            JSONArray items = null;
            int total = -1;
            if (json != null) {
                try {
                    JSONObject answer = new JSONObject(json);
                    if (answer.has("error")) {
                        HLog.w(TAG, "Youku API error: " + answer.opt("error"));
                    } else {
                        items = answer.optJSONArray(arrayName);
                        total = answer.optInt("total", -1);
                    }
                } catch (JSONException e) {
                    HLog.e(TAG, "invalid Youku answer " + e.getMessage());
                }
            }

            if (items == null) {
                return page == 1 ? null : result;
            }

            for (int i = 0; i < items.length() && result.size() < count; i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                try {
                    result.add(playlists ? parsePlaylist(item) : parseVideo(item));
                } catch (JSONException e) {
                    HLog.d(TAG, "skip Youku item: " + e.getMessage());
                }
            }

            if (items.length() < pageSize || (total >= 0 && page * pageSize >= total)) {
                break;
            }
        }
        return result;
    }

    private static String buildUrl(String apiUrl, String path, Map<String, String> parameters, int count, int page) {
        StringBuilder url = new StringBuilder(apiUrl).append(path).append('?');
        String clientId = System.getProperty(CLIENT_ID_PROPERTY, "").trim();
        if (!clientId.isEmpty()) {
            appendParameter(url, "client_id", clientId);
        }
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            appendParameter(url, parameter.getKey(), parameter.getValue());
        }
        appendParameter(url, "count", String.valueOf(count));
        appendParameter(url, "page", String.valueOf(page));
        return url.toString();
    }

    private static void appendParameter(StringBuilder url, String name, String value) {
        if (url.charAt(url.length() - 1) != '?') {
            url.append('&');
        }
        try {
            url.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            HLog.e(TAG, e.toString());
        }
    }

    private static RemoteVideoItemDescription parseVideo(JSONObject video) throws JSONException {
        RemoteVideoItemDescription item = parseCommon(video);
        item.setTitle(video.optString("title", ""));

        String icon = video.optString("bigThumbnail", "");
        if (TextUtils.isEmpty(icon)) {
            icon = video.optString("thumbnail", "");
        }
        item.setIcon(icon);
        item.setCommentCount(video.optInt("comment_count", 0));

        JSONObject user = video.optJSONObject("user");
        if (user != null) {
            item.setAuthor(user.optString("name", null));
        }

        item.setPayloads(createPayloads(item));
        return item;
    }

    private static RemoteVideoItemDescription parsePlaylist(JSONObject playlist) throws JSONException {
        RemoteVideoItemDescription item = parseCommon(playlist);
        item.setTitle(playlist.optString("name", ""));
        item.setIcon(playlist.optString("thumbnail", ""));
        item.setPayloads(createPayloads(item));
        return item;
    }

    /**
     * Id (required), link, description, duration, view count and publication time.
     */
    private static RemoteVideoItemDescription parseCommon(JSONObject json) throws JSONException {
        String id = json.getString("id");
        if (TextUtils.isEmpty(id)) {
            throw new JSONException("empty id");
        }
        RemoteVideoItemDescription item = new RemoteVideoItemDescription();
        item.setSchemeId(String.format(Locale.ENGLISH, "youku:%s", id));
        item.setUrl(json.optString("link", null));
        item.setDescription(json.optString("description", ""));
        item.setViewCount(json.optInt("view_count", 0));
        item.setCreated(parsePublished(json.optString("published", "")));

        // seconds, given as a number or as a string such as "125.40"
        double duration = json.optDouble("duration", 0);
        if (duration > 0) {
            item.setDuration(Math.round(duration));
        }
        return item;
    }

    private static Bundle createPayloads(RemoteVideoItemDescription item) {
        Bundle payloads = new Bundle();
        payloads.putString("icon", item.getIcon());
        payloads.putString("title", item.getTitle());
        return payloads;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in Beijing time to milliseconds since the epoch; 0 when absent or
     * unreadable.
     */
    private static long parsePublished(String published) {
        if (TextUtils.isEmpty(published)) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        try {
            Date date = format.parse(published);
            return date == null ? 0 : date.getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    private static String readString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }

    static {
        Map<String, String> types = new HashMap<>();
        types.put("mp4hd", "mp4");
        types.put("mp4hd2", "hd2");
        types.put("mp4hd2v2", "hd2");
        types.put("mp4hd3", "hd3");
        types.put("mp4hd3v2", "hd3");
        types.put("flvhd", "flv");
        videoTypeMap = Collections.unmodifiableMap(types);
    }
}
