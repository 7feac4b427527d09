package com.bravebex.remote.services.data;

import android.text.TextUtils;

import com.bravebex.common.events.CrashlyticsEvent;
import com.bravebex.common.utils.HLog;
import com.bravebex.infrastructure.network.ExtensionsKt;
import com.bravebex.infrastructure.network.FetchResponse;
import com.bravebex.remote.NotOpenedYoukuApiBadAnswerException;

import de.greenrobot.event.EventBus;

import in.bravebex.social.services.network.ApiRequestBuilder;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoukuStreamFetcherV2 extends YoukuStreamFetcher {
    private static String clientIp = "192.168.1.1";
    private static String clientCode = "0502";
    private static String clientKey = "DIl58SLFxFNndSV1GFNnMQVYkx1PP5tKe1siZu/86PR1u/Wh1Ptd+WOZsHHWxysSfAOhNJpdVWsdVJNsfJ8Sxd8WKVvNfAS8aS8fAOzYARzPyPc3JvtnPHjTdKfESTdnuTW6ZPvk2pNDh4uFzotgdMEFkzQ5wZVXl2Pf1/Y6hLK0OnCNxBj3+nb0v72gZ6b0td+WOZsHHWxysSo/0y9D2K42SaB8Y/+aD2K42SaB8Y/+ahU+WOZsHcrxysooUeND";
    private static String referer = "http://vrapp.example/images/logo.svg";
    /** Settings that point the visitor cookie and the stream look-up at another host; today's hosts are the defaults. */
    public static final String UTID_URL_PROPERTY = "bravebex.youkuUtidUrl";
    public static final String UPS_URL_PROPERTY = "bravebex.youkuUpsUrl";

    @Override
    public List<VideoItem> getStreams(String videoId) {
        HLog.i(TAG, "get streams by video id " + videoId);

        List<VideoItem> videoItems = null;

        if (!TextUtils.isEmpty(videoId)) {
            videoItems = new ArrayList<>();

            try {
                JSONObject upsInfo = fetchUpsInfo(videoId);

                if (upsInfo != null) {
                    JSONArray streams = upsInfo.getJSONArray("stream");
                    Set<String> addedQualities = new HashSet<>();

                    for (int i = 0; i < streams.length(); i++) {
                        JSONObject stream = streams.getJSONObject(i);
                        String url = stream.getString("m3u8_url");
                        VideoItem videoItem = TextUtils.isEmpty(url)
                                ? null
                                : createVideoItem(stream, videoId, url);

                        if (videoItem != null && !addedQualities.contains(videoItem.getQuality())) {
                            videoItems.add(videoItem);
                            addedQualities.add(videoItem.getQuality());
                        }
                    }
                }
            } catch (JSONException e) {
                HLog.e(TAG, e.toString());
                EventBus.getDefault().post(new CrashlyticsEvent(new NotOpenedYoukuApiBadAnswerException("Can not parse answer from youku stream fetcher v1", e)));
            }

            Collections.sort(videoItems);
        }

        return videoItems;
    }


    private static JSONObject fetchUpsInfo(String videoId) throws JSONException {
        String utdId = fetchUtid(System.getProperty(UTID_URL_PROPERTY, "http://log.mmstat.com/eg.js"), "cna");

        if (utdId != null) {
            FetchResponse result = ApiRequestBuilder.create(System.getProperty(UPS_URL_PROPERTY, "https://ups.youku.com/ups/get.json"))
                    .withHeader("Referer", referer)
                    .withParameter("ccode", clientCode)
                    .withParameter("ckey", clientKey)
                    .withParameter("client_ip", clientIp)
                    .withParameter("utid", utdId)
                    .withParameter("client_ts", String.valueOf(System.currentTimeMillis()))
                    .withParameter("vid", videoId)
                    .execute();

            return ExtensionsKt.successWithContent(result)
                    ? new JSONObject(result.getResponseText()).getJSONObject("data")
                    : null;
        }

        return null;
    }

    private static String fetchUtid(@NotNull String fromUrl, @NotNull String cookieName) {
        String utid = null;

        try {
            URL url = new URL(fromUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            Map<String, List<String>> fields = conn.getHeaderFields();
            List<String> cookies = fields.get("Set-Cookie");

            if (cookies != null) {
                for (String cookieStr : cookies) {
                    try {
                        HttpCookie cookie = HttpCookie.parse(cookieStr).get(0);

                        if (cookieName.equals(cookie.getName())) {
                            utid = cookie.getValue();
                        }
                    } catch (IllegalArgumentException iae) {
                        HLog.e(TAG, iae.toString());
                    }
                }
            }

            if (utid == null) {
                EventBus.getDefault().post(new CrashlyticsEvent(new NotOpenedYoukuApiBadAnswerException("Can not parse utid from cookies")));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return utid;
    }
}
