package com.bravebex.remote.services.data;

import android.text.TextUtils;
import android.util.Base64;

import com.bravebex.common.events.CrashlyticsEvent;
import com.bravebex.common.utils.HLog;
import com.bravebex.remote.NotOpenedYoukuApiBadAnswerException;
import com.bravebex.remote.utils.RC4;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoukuStreamFetcherV1 extends YoukuStreamFetcher {
    private static final RC4 encodeCipher;
    private static final RC4 decodeCipher;

    @Override
    public List<VideoItem> getStreams(String videoId) {
        HLog.i(TAG, "get streams by video id " + videoId);

        List<VideoItem> videoItems = null;

        if (!TextUtils.isEmpty(videoId)) {
            videoItems = new ArrayList<>();

            try {
                JSONObject playInfo = fetchPlayInfo(videoId);

                if (playInfo != null) {
                    JSONArray streams = playInfo.getJSONArray("stream");
                    JSONObject security = playInfo.getJSONObject("security");

                    String encryptedString = security.getString("encrypt_string");
                    long ip = security.getLong("ip");
                    byte[] decoded = Base64.decode(encryptedString, Base64.DEFAULT);

                    decodeCipher.decode(decoded);

                    String decodedStr = new String(decoded);
                    String[] parts = decodedStr.split("_");
                    Set<String> addedQualities = new HashSet<>();

                    for (int i = 0; i < streams.length(); i++) {
                        JSONObject stream = streams.getJSONObject(i);
                        String url = buildPlaylistUrl(videoId, parts[0], parts[1], ip, stream);
                        VideoItem videoItem = TextUtils.isEmpty(url)
                                ? null
                                : createVideoItem(stream, videoId, url);

                        // only the first stream of each quality is kept
                        if (videoItem != null && !addedQualities.contains(videoItem.getQuality())) {
                            videoItems.add(videoItem);
                            addedQualities.add(videoItem.getQuality());
                        }
                    }
                }
            } catch (JSONException jse) {
                HLog.e(jse);
                EventBus.getDefault().post(new CrashlyticsEvent(new NotOpenedYoukuApiBadAnswerException("Can not parse answer from youku stream fetcher v1", jse)));
            }

            Collections.sort(videoItems);
        }

        return videoItems;
    }

    private static JSONObject fetchPlayInfo(String videoId) throws JSONException {
        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append("http://play.youku.com/play/get.json?ct=12&vid=");
        try {
            urlBuilder.append(URLEncoder.encode(videoId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            HLog.e(TAG, e.toString());
        }

        String json = YoukuRequests.HttpGetRequest(urlBuilder.toString());

        return json != null
                ? new JSONObject(json).getJSONObject("data")
                : null;
    }

    private static String buildPlaylistUrl(String videoId,
                                           String sid, String token,
                                           long ip,
                                           JSONObject stream) throws JSONException {

        JSONArray segs = stream.getJSONArray("segs");
        String fileId = segs.getJSONObject(segs.length() - 1).getString("fileid");
        String streamType = stream.getString("stream_type");

        if (YoukuRequests.videoTypeMap.get(streamType) != null) {
            streamType = YoukuRequests.videoTypeMap.get(streamType);
        }

        String ep = sid + "_" + fileId + "_" + token;
        StringBuilder url = new StringBuilder();

        url.append("http://pl.youku.com/playlist/m3u8?ctype=12&ev=1&keyframe=0");

        url.append("&ep=");
        try {
            url.append(URLEncoder.encode(encodeCipher.encode(ep), "UTF-8"));
            url.append("&oip=");
            url.append(ip);
            url.append("&sid=");
            url.append(sid);
            url.append("&token=");
            url.append(token);
            url.append("&vid=");
            url.append(videoId);
            url.append("&type=");
            url.append(streamType);
            url.append("&ts=");
            url.append(System.currentTimeMillis());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url.toString();
    }

    static {
        encodeCipher = new RC4("bf7e5f01");
        decodeCipher = new RC4("becaf9be");
    }
}
