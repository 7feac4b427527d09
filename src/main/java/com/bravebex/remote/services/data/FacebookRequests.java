/*
 * Finds Facebook videos by keyword and resolves a video id into playable stream URLs, producing
 * RemoteVideoItemDescription and VideoItem objects. getStreams first scrapes the video's web page
 * through getStreamsByHtml, which tries parseQualityStreams and then parseFallbackStreams, and
 * only when that yields null does it ask the Graph API through getStreamsByApi. getVideos fetches
 * the search page and turns its HTML into descriptions with parseSearchResults. Page requests
 * share the static userAgent header, and each host comes from Constants.urlSetting keyed by a
 * property name, with the public Facebook host as the default.
 */
package com.bravebex.remote.services.data;

import android.os.Bundle;

import com.bravebex.common.utils.Constants;
import com.bravebex.social.services.FacebookSecurityContext;
import com.google.common.collect.Lists;

import in.bravebex.social.services.network.QueryResult;
import in.bravebex.social.services.network.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequests {
    /** System property that points the search and video pages' host elsewhere, for instance at a local server. */
    public static final String PAGE_URL_PROPERTY = "bravebex.facebookPageUrl";

    /**
     * Desktop browser User-Agent sent with every page request here, but not with the Graph API
     * request; it is static and non-final, so one value is shared by all callers.
     */
    private static String userAgent = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";

    /**
     * Scraping needs a userId and the API needs a token, so the result is null when the scrape
     * finds nothing and the token is null or the API status is not 200. Guava's Lists.reverse
     * returns a reversed view of the scraped list rather than a new list.
     */
    public static List<VideoItem> getStreams(String vId, String userId, String token) throws JSONException {
        List<VideoItem> streams = getStreamsByHtml(vId, userId);
        if (streams != null) {
            streams = Lists.reverse(streams);
        } else {
            streams = getStreamsByApi(vId, token);
        }
        return streams;
    }

    /**
     * Returns null unless a token is given and the response code is 200; then the single item has
     * quality "Standard", zero dimensions and the "source" field as its URL, or "" when that field
     * is absent.
     */
    public static List<VideoItem> getStreamsByApi(String vid, String token) throws JSONException {
        List<VideoItem> videoItems = null;
        List<VideoItem> items = new ArrayList<>();
        if (token != null) {
            String url = String.format("%s/v2.8/%s?fields=source&access_token=%s", Constants.urlSetting(FacebookSecurityContext.GRAPH_URL_PROPERTY, "https://graph.facebook.com"), vid, token);
            QueryResult result = Tools.fetchData(url, null, null);
            if (result.code == 200) {
                videoItems = items;
                JSONObject playData = new JSONObject(result.data);
                String playUrl = playData.optString("source");
                items.add(new VideoItem(vid, playUrl, 0, 0, "Standard"));
            }
        }

        return videoItems;
    }

    public static List<RemoteVideoItemDescription> getVideos(String keywords) throws UnsupportedEncodingException {
        // Keywords are URL-encoded as UTF-8, so "cat videos" is sent as q=cat+videos.
        String url = String.format("%s/search/videos/?m2w&q=%s", Constants.urlSetting(PAGE_URL_PROPERTY, "https://www.facebook.com"), URLEncoder.encode(keywords, "UTF-8"));
        Bundle requestBundle = new Bundle();
        requestBundle.putString("User-Agent", userAgent);
        QueryResult result = Tools.fetchData(url, null, requestBundle, "GET");
        return parseSearchResults(result.data);
    }

    /**
     * Returns null rather than an empty list when userId is null or neither parser finds a stream;
     * getStreams depends on that null to fall back to the API.
     */
    public static List<VideoItem> getStreamsByHtml(String vId, String userId) throws JSONException {
        List<VideoItem> items = null;
        if (userId != null) {
            String url = String.format("%s/%s/videos/%s/", Constants.urlSetting(PAGE_URL_PROPERTY, "https://www.facebook.com"), userId, vId);
            Bundle requestBundle = new Bundle();
            requestBundle.putString("User-Agent", userAgent);
            QueryResult result = Tools.fetchData(url, null, requestBundle, "GET");
            items = parseQualityStreams(result.data, vId);
            // Both parsers return a list and never null, so the empty check cannot throw; the
            // fallback JSON is read only when no quality blocks matched.
            if (items.isEmpty()) {
                items = parseFallbackStreams(result.data, vId);
            }
            if (items.size() == 0) {
                items = null;
            }
        }
        return items;
    }

    /**
     * Each match is one result, from an HTML-escaped id key up to the next one, and the video id is
     * the text between that key and the next rank key. The author id is the path segment before
     * "/videos/" in a play link inside that match, and the title (HTML, as the scenes take it) is
     * that link's aria-label. Parts that are not found stay "", giving a scheme id of "facebook:"
     * and an empty ownerFacebookId payload.
     */
    private static List<RemoteVideoItemDescription> parseSearchResults(String data) {
        List<RemoteVideoItemDescription> descriptions = new ArrayList<>();
        // The lookahead ends each match just before the next id key or at the end of input, and
        // DOTALL lets a result span line breaks.
        Pattern contentItems = Pattern.compile("&quot;id&quot;:.*?,&quot;rank&quot;:.*?(?=&quot;id&quot;:|\\z)", Pattern.DOTALL);
        Matcher contentItemsMatcher =  contentItems.matcher(data);
        while(contentItemsMatcher.find()) {
            String videoId = "";
            Pattern videoIdSearcher = Pattern.compile("&quot;id&quot;:.*?,&quot;rank&quot;:");
            Matcher videoIdMatcher =  videoIdSearcher.matcher(contentItemsMatcher.group());
            if (videoIdMatcher.find()) {
                // For example "&quot;id&quot;:123,&quot;rank&quot;:" leaves the video id "123".
                videoId = videoIdMatcher.group().replace("&quot;id&quot;:", "").replace(",&quot;rank&quot;:", "");
            }
            String authorId = "";
            Pattern authorIdSearcher = Pattern.compile("&quot;play_video&quot;&#125;\" href=\"/.*?/videos/");
            Matcher authorIdMatcher =  authorIdSearcher.matcher(contentItemsMatcher.group());
            if (authorIdMatcher.find()) {
                // For example a link whose href is "/somepage/videos/456/" leaves the author id
                // "somepage".
                authorId = authorIdMatcher.group().replace("&quot;play_video&quot;&#125;\" href=\"/", "").replace("/videos/", "");
            }
            String title = "";
            Matcher titleMatcher = Pattern.compile("&quot;play_video&quot;&#125;\" href=\"[^\"]*\" aria-label=\"(.*?)\"").matcher(contentItemsMatcher.group());
            if (titleMatcher.find()) {
                title = titleMatcher.group(1);
            }
            RemoteVideoItemDescription item = new RemoteVideoItemDescription();
            // setSchemeId splits at the first colon, so this becomes type "facebook" and the
            // scraped id.
            item.setSchemeId(String.format("facebook:%s", videoId));
            item.setTitle(title);
            Bundle payloads = new Bundle();
            payloads.putString("ownerFacebookId", authorId);
            item.setPayloads(payloads);
            descriptions.add(item);
        }
        return descriptions;
    }

    private static List<VideoItem> parseFallbackStreams(String data, String id) throws JSONException {
        List<VideoItem> items = new ArrayList<>();
        // The non-greedy match stops at the first closing brace, so only a flat object is
        // captured. Each key becomes a quality label and each value's string form becomes that
        // stream's URL.
        Pattern streams = Pattern.compile("fallbackUriList:[{].*?[}]");
        Matcher streamsMatcher =  streams.matcher(data);
        if (streamsMatcher.find()) {
            String content = streamsMatcher.group().replace("fallbackUriList:", "");
            JSONObject streamsJSON = new JSONObject(content);
            for (int i = 0; i< streamsJSON.names().length(); i++) {
                items.add(new VideoItem(
                        id,
                        streamsJSON.get(streamsJSON.names().getString(i)).toString(),
                        0,
                        0,
                        streamsJSON.names().getString(i)));
            }
        }
        return items;
    }

    private static List<VideoItem> parseQualityStreams(String data, String id) {
        List<VideoItem> items = new ArrayList<>();
        // Each match runs from a quality class marker to the nearest escaped closing BaseURL tag,
        // so one match is one stream.
        Pattern streams = Pattern.compile("FBQualityClass.*?x3C/BaseURL>");
        Matcher streamsMatcher =  streams.matcher(data);
        while(streamsMatcher.find()) {
            String stream = "";
            Pattern streamSearcher = Pattern.compile("x3CBaseURL>.*?x3C/BaseURL>");
            Matcher streamMatcher =  streamSearcher.matcher(streamsMatcher.group());
            if (streamMatcher.find()) {
                stream = streamMatcher.group().replace("x3CBaseURL>", "").replace("\\x3C/BaseURL>", "").replaceAll("amp;", "");
            }
            String quality = "";
            Pattern qualitySearcher = Pattern.compile("FBQualityLabel.*?\">");
            Matcher qualityMatcher =  qualitySearcher.matcher(streamsMatcher.group());
            if (qualityMatcher.find()) {
                // For example FBQualityLabel=\"720p\"> gives the quality "720".
                quality = qualityMatcher.group().replace("FBQualityLabel=\\\"", "").replace("p\\\">", "");
            }
            // A block is still added when the URL or label is not found, with "" in its place.
            items.add(new VideoItem(id, stream, 0, 0, quality));
        }
        return items;
    }
}
