package com.bravebex.remote.services.data;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.bravebex.common.utils.Constants;
import com.bravebex.common.utils.HLog;
import com.bravebex.dynamicengine.DownloadCommandHandler;
import com.bravebex.dynamicengine.DynamicScriptEngine;
import com.bravebex.dynamicengine.ErrorExecutionResult;
import com.bravebex.dynamicengine.JavascriptEvaluator;
import com.bravebex.dynamicengine.ScriptContent;
import com.bravebex.dynamicengine.ScriptExecutionResult;
import com.bravebex.dynamicengine.SuccessExecutionResult;
import com.bravebex.remote.RemoteVideoAccessorsAlgorithmLoader;
import com.bravebex.social.services.NoCertificateCheckFetcher;
import com.bravebex.video.R;

import in.bravebex.social.data.SocialResources;
import in.bravebex.social.services.network.QueryResult;
import in.bravebex.social.services.network.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VimeoRequests {

    private static final String tag = VimeoRequests.class.getSimpleName();
    /** Settings (system properties): the API's and the player pages' hosts, and the client credentials (default: the app's strings). */
    public static final String API_URL_PROPERTY = "bravebex.vimeoApiUrl";
    public static final String PLAYER_URL_PROPERTY = "bravebex.vimeoPlayerUrl";
    public static final String CLIENT_ID_PROPERTY = "bravebex.vimeoClientId";
    public static final String SECRET_PROPERTY = "bravebex.vimeoSecret";
    private static Pattern progressiveBlockPattern = Pattern.compile("(\"progressive\":\\[).*?(\\])");
    private static Pattern braceBlockPattern = Pattern.compile("\\{.*?\\}");
    private static Pattern urlPattern = Pattern.compile("\"url\":\".*?\"");
    private static Pattern heightPattern = Pattern.compile("\"height\":.*?\\}");
    private static Pattern widthPattern = Pattern.compile("\"width\":.*?,");
    private static Pattern qualityPattern = Pattern.compile("\"quality\":\".*?\"");
    private Context context;
    private String accessToken;
    private RemoteVideoAccessorsAlgorithmLoader algorithmLoader;
    private ScriptContent scriptContent;


    public VimeoRequests(Context context, RemoteVideoAccessorsAlgorithmLoader algorithmLoader) {
        this.context = context;
        this.algorithmLoader = algorithmLoader;
    }

    public List<VideoItem> getStreams(String videoId) throws JSONException {
        List<VideoItem> streams;
        if (loadScriptContent() == null) {
            streams = fetchStreamsFromPlayerPage(videoId);
        } else {
            DynamicScriptEngine engine = createScriptEngine();
            HashMap<String, String> parameters = new HashMap<>();

            parameters.put("videoId", videoId);
            ScriptExecutionResult scriptExecutionResult = engine.executeDynamicScript(scriptContent, parameters);
            if (scriptExecutionResult instanceof ErrorExecutionResult) {
                streams = fetchStreamsFromPlayerPage(videoId);
            } else {
                SuccessExecutionResult result = (SuccessExecutionResult) scriptExecutionResult;
                streams = parseStreams(result.getResultContext());
            }
        }
        return streams;
    }

    private List<VideoItem> parseStreams(JSONObject context) {
        List<VideoItem> videoItems = null;
        if (context != null && context.length() != 0) {
            videoItems = new ArrayList<>();
            Iterator<String> keys = context.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value;
                try {
                    value = context.getJSONObject(key);
                    String videoId = value.getString("videoId");
                    String url = value.getString("url");
                    int height = value.optInt("height");
                    int width = value.optInt("width");
                    String quality = value.optString("quality");
                    VideoItem videoItem = new VideoItem(videoId, url, height, width, quality);
                    videoItems.add(videoItem);

                } catch (JSONException e) {
                    HLog.d(tag, "error with parsing videoItem " + e.getMessage());
                    continue;
                }
            }
            sortByQuality(videoItems);
        }
        return videoItems;

    }

    public List<RemoteVideoItemDescription> getVideosByChannelId(String channelId, int maxResults) {
        HLog.i(tag, "get videos by channelId " + channelId);
        if (maxResults <= 0) {
            return new ArrayList<RemoteVideoItemDescription>();
        }
        if (maxResults > 100) {
            maxResults = 90;
        }
        String urlPattern = String.format(Locale.ENGLISH, "%s/channels/%s/videos?per_page=%d&access_token=%s", apiUrl(), channelId, maxResults, "%s");
        try {
            return fetchVideos(buildAuthorizedUrl(urlPattern));

        } catch (IllegalArgumentException iae) {
            HLog.d(tag, "getVideosByChannelId requestNewAccessToken because " + iae.getMessage());
            refreshAccessToken();
            return fetchVideos(buildAuthorizedUrl(urlPattern));
        }
    }


    public List<RemoteVideoItemDescription> getVideosByKeyword(String query, int maxResults) {
        HLog.i(tag, "get videos by keyword " + query);
        if (maxResults <= 0) {
            return new ArrayList<RemoteVideoItemDescription>();
        }
        if (maxResults > 100) {
            maxResults = 90;
        }
        String urlPattern = String.format(Locale.ENGLISH, "%s/videos?per_page=%d&query=%s&access_token=%s", apiUrl(), maxResults, Uri.encode(query).replace("%", "%%"), "%s");

        try {
            return fetchVideos(buildAuthorizedUrl(urlPattern));

        } catch (IllegalArgumentException iae) {
            HLog.d(tag, "getVideosByKeyword requestNewAccessToken because " + iae.getMessage());
            refreshAccessToken();
            return fetchVideos(buildAuthorizedUrl(urlPattern));
        }
    }

    private static String apiUrl() {
        return Constants.urlSetting(API_URL_PROPERTY, "https://api.vimeo.com");
    }

    private ScriptContent loadScriptContent() {
        if (scriptContent == null) {
            scriptContent = algorithmLoader.getScriptForSource("vimeo");
        }
        return scriptContent;
    }


    private List<VideoItem> sortByQuality(List<VideoItem> videoItems) {
        if (videoItems != null) {
            Collections.sort(videoItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareVideoItems((VideoItem) lhs, (VideoItem) rhs);
                }

                private int compareVideoItems(VideoItem lhs, VideoItem rhs) {
                    if (lhs == null && rhs == null) {
                        return 0;
                    }
                    if (lhs == null) {
                        return Integer.MIN_VALUE;
                    }
                    if (rhs == null) {
                        return Integer.MAX_VALUE;
                    }
                    String lhsQuality = lhs.getQuality();
                    String rhsQuality = rhs.getQuality();

                    if (lhsQuality != null && lhsQuality.matches("^\\d+p$"))
                        if (rhsQuality != null && rhsQuality.matches("^\\d+p$")) {
                            int q1 = Integer.parseInt(lhsQuality.substring(0, lhsQuality.length() - 2));
                            int q2 = Integer.parseInt(rhsQuality.substring(0, rhsQuality.length() - 2));
                            return q2 - q1;
                        }
                    return 0;
                }
            });
        }
        return videoItems;
    }

    private void refreshAccessToken() {
        String token = requestAccessToken();
        if (token != null) {
            VimeoSessionKeeper.saveAccessToken(context, token);
            accessToken = token;
        }
    }

    private String requestAccessToken() {
        String token = null;
        final String authorizeUrl = apiUrl() + "/oauth/authorize/client?grant_type=client_credentials";
        String clientId = System.getProperty(CLIENT_ID_PROPERTY, context == null ? "" : context.getString(R.string.vimeo_client_id));
        String secret = System.getProperty(SECRET_PROPERTY, context == null ? "" : context.getString(R.string.vimeo_secret));
        String credentials = clientId + ":" + secret;
        String authorization = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        Bundle headers = new Bundle();
        headers.putString("Authorization", String.format(Locale.ENGLISH, "basic %s", authorization));
        QueryResult authResult = Tools.fetchData(authorizeUrl, null, headers, "POST");
        if (authResult == null) {
            HLog.e(tag, "getAccessTokenFromVimeo, authResult is null");
        } else if (authResult.code / 100 == 2) {
            try {
                JSONObject authJson = new JSONObject(authResult.data);
                token = authJson.optString("access_token", null);
            } catch (JSONException e) {
                HLog.e(tag, e.getMessage());
            }
        } else {
            String msg = String.format(Locale.ENGLISH, "Vimeo Authorization Error: %d %s", authResult.code, authResult.data);
            HLog.e(tag, msg);
        }
        return token;
    }

    private String buildAuthorizedUrl(final String urlTemplate) {
        if (accessToken == null) {
            String tokenFromStorage = VimeoSessionKeeper.getAccessTokenFromStorage(context);
            if (tokenFromStorage == null) {
                // token has not been requested before
                refreshAccessToken();
            } else {
                accessToken = tokenFromStorage;
            }
        }
        return String.format(urlTemplate, accessToken);
    }

    private List<RemoteVideoItemDescription> fetchVideos(String url) throws IllegalArgumentException {
        List<RemoteVideoItemDescription> videos = new ArrayList<>();
        Bundle headers = new Bundle();
        headers.putString("Accept", "application/vnd.vimeo.*+json;version=3.2");
        QueryResult queryResult = Tools.fetchData(url, null, headers, "GET");
        if (queryResult == null || queryResult.code == 401) {
            throw new IllegalArgumentException("error: You must provide a valid authenticated access token.");
        } else if (queryResult.code / 100 == 2) {
            try {
                JSONObject content = new JSONObject(queryResult.data);
                JSONArray contentarr = content.getJSONArray("data");
                for (int i = 0; i < contentarr.length(); i++) {
                    RemoteVideoItemDescription item = parseVideoDescription(contentarr.getJSONObject(i));
                    if (item != null) {
                        videos.add(item);
                    }
                }
            } catch (JSONException e) {
                HLog.e(tag, "invalid queryResult.data " + e.getMessage());
            }
        } else {
            String msg = String.format(Locale.ENGLISH, "queryResult error, code %d, data %s", queryResult.code, queryResult.data);
            HLog.w(tag, msg);
            videos = null;
        }
        return videos;
    }

    private RemoteVideoItemDescription parseVideoDescription(JSONObject videoItem) {
        RemoteVideoItemDescription video = new RemoteVideoItemDescription();
        try {
            Bundle payloads = new Bundle();
            String videoUri = videoItem.getString("uri");
            int lastSlash = videoUri.lastIndexOf('/');
            String videoId = videoUri.substring(lastSlash + 1);
            video.setSchemeId(SocialResources.encodeResource(SocialResources.TYPE_VIMEO, videoId));

            JSONArray icons = videoItem.getJSONObject("pictures").getJSONArray("sizes");
            String icon = icons.getJSONObject(icons.length() - 1).getString("link");
            int maxWidth = icons.getJSONObject(icons.length() - 1).getInt("width");
            for (int i = icons.length() - 1; i >= 0; i--) {
                int width = icons.getJSONObject(i).getInt("width");
                if (width > maxWidth) {
                    icon = icons.getJSONObject(i).getString("link");
                    maxWidth = width;
                }
            }
            if (icon.contains("?")) {
                icon = icon.substring(0, icon.indexOf('?'));
            }
            video.setIcon(icon);
            payloads.putString("icon", icon);

            String title = videoItem.getString("name");
            video.setTitle(title);
            payloads.putString("title", title);
            String description = videoItem.getString("description");
            video.setDescription(description);

            JSONObject spatial = videoItem.optJSONObject("spatial");
            if (spatial != null) {
                List<String> metaTags = new ArrayList<>();
                metaTags.add("360");
                String stereo = spatial.optString("stereo_format", "").trim();

                switch (stereo) {
                    case "left-right":
                        metaTags.add("horizontal3d");
                        break;
                    case "top-bottom":
                        metaTags.add("vertical3d");
                        break;
                }

                video.setMetaTags(metaTags);
                payloads.putStringArray("metaTags", metaTags.toArray(new String[metaTags.size()]));
            }

            video.setPayloads(payloads);

        } catch (JSONException e) {
            HLog.e(tag, "JSONException in videoItem " + e.getMessage());
            return null;
        }
        return video;
    }

    private List<VideoItem> fetchStreamsFromPlayerPage(String videoId) {
        List<VideoItem> videoItems = null;
        String url = String.format("%s/video/%s", Constants.urlSetting(PLAYER_URL_PROPERTY, "https://player.vimeo.com"), videoId);
        Bundle headers = new Bundle();
        headers.putString("Accept", "application/vnd.vimeo.*+json;version=3.2");
        QueryResult queryResult = Tools.fetchData(url, null, headers, "GET");
        if (queryResult != null && queryResult.code / 100 == 2) {
            videoItems = parsePlayerConfig(queryResult.data, videoId);
            if (videoItems.size() == 0)
                videoItems = null;
        }
        return videoItems;
    }

    private List<VideoItem> parsePlayerConfig(String body, String videoId) {
        List<VideoItem> videoItems = new ArrayList<>();
        Matcher matcher = progressiveBlockPattern.matcher(body);
        if (matcher.find()) {
            String block = matcher.group();
            Matcher subMatcher = braceBlockPattern.matcher(block);
            while (subMatcher.find()) {
                block = subMatcher.group();
                Matcher urlMatcher = urlPattern.matcher(block);
                Matcher heightMatcher = heightPattern.matcher(block);
                Matcher widthMatcher = widthPattern.matcher(block);
                Matcher qualityMatcher = qualityPattern.matcher(block);
                String url = null;
                int height = 0;
                int width = 0;
                String quality = "";
                if (urlMatcher.find()) {
                    url = block.substring(urlMatcher.start() + 7, urlMatcher.end() - 1);
                }
                if (heightMatcher.find()) {
                    try {
                        height = Integer.parseInt(block.substring(heightMatcher.start() + 9, heightMatcher.end() - 1));
                    } catch (Exception e) {
                        height = 0;
                    }
                }
                if (widthMatcher.find()) {
                    try {
                        width = Integer.parseInt(block.substring(widthMatcher.start() + 8, widthMatcher.end() - 1));
                    } catch (Exception e) {
                        width = 0;
                    }
                }
                if (qualityMatcher.find()) {
                    quality = block.substring(qualityMatcher.start() + 11, qualityMatcher.end() - 1);
                }
                videoItems.add(new VideoItem(videoId, url, height, width, quality));
            }
            sortByQuality(videoItems);
        }
        return videoItems;
    }

    private static DynamicScriptEngine createScriptEngine() {
        JavascriptEvaluator evaluator = new JavascriptEvaluator();
        NoCertificateCheckFetcher fetcher = new NoCertificateCheckFetcher();
        List commandHandlers = new ArrayList<>(1);
        commandHandlers.add(new DownloadCommandHandler(fetcher));

        return new DynamicScriptEngine(commandHandlers, evaluator);
    }
}
