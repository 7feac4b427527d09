package in.bravebex.stubs.youku;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.bravebex.stubs.Loopback;
import in.bravebex.stubs.youtube.YoutubeServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Stand-in for Youku's list API and its stream look-up, for tests and runs.
 * <p>
 * A small HTTP server on 127.0.0.1 (free port) that keeps a data set in memory and computes every
 * answer from the request and that data:
 * <ul>
 * <li>{@code GET searches/video/by_keyword.json?keyword=}, {@code playlists/videos.json?playlist_id=},
 * {@code playlists/by_user.json?user_id=}, each with {@code count} (1..100) and the 1-based {@code page}:
 * {@code {"total", "videos"|"playlists": [...]}} as YoukuRequests parses it (dates "yyyy-MM-dd HH:mm:ss",
 * Beijing time). A keyword search finds the videos whose title or tags hold every word of the
 * keyword. Errors are {@code {"error": {"code", "type", "description"}}} with status 400 or 404.</li>
 * <li>{@code GET eg.js} (at {@link #getUtidUrl()}, a port of its own): the visitor cookie,
 * {@code Set-Cookie: cna=<id>}, an id computed from the caller's address and a counter and remembered
 * as issued.</li>
 * <li>{@code GET ups/get.json?vid=&ccode=&ckey=&utid=}: the video's streams (up to its own height:
 * flvhd 360p, mp4hd 720p, mp4hd2v2 1080p; spherical, so twice as wide as high), each with its
 * {@code m3u8_url}; a missing key, an unknown utid or video gives {@code {"data": {"error"}}}.</li>
 * <li>{@code GET playlist/m3u8?vid=&type=}: an HLS media playlist of 10-second segments covering the
 * video's length; {@code GET ts/<vid>/<type>/<n>.ts}: one MPEG-TS null packet per segment.</li>
 * <li>{@code GET thumbs/<id>.png}: a solid-colour PNG drawn from the id.</li>
 * </ul>
 * {@link #setFailing(boolean)} makes every request answer 500 with the error JSON.
 */
public final class YoukuServer {
    /** The user whose playlists the Youku start shows. */
    public static final String TRAVEL_USER = "UNDY4MzQzNjAw";
    public static final String SPACE_USER = "UMTI5NzM0ODg4";
    private static final int SEGMENT_SECONDS = 10;
    private static final int[] HEIGHTS = {360, 720, 1080};
    private static final String[] STREAM_TYPES = {"flvhd", "mp4hd", "mp4hd2v2"};

    public record Video(String id, String userId, String title, String description, int seconds, int height,
                        long views, String published, List<String> tags) {}

    public record Playlist(String id, String userId, String name, String description, List<String> videoIds) {}

    private final Map<String, String> users = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Video> videos = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Playlist> playlists = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> utids = ConcurrentHashMap.newKeySet();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer server;
    private final ServerSocket cookieSocket;
    private volatile boolean failing;

    /** Starts a server with the built-in data set (see {@link #addDefaultData()}). */
    public static YoukuServer start() {
        YoukuServer s = new YoukuServer();
        s.addDefaultData();
        return s;
    }

    public YoukuServer() {
        server = Loopback.serve("youku-stub", this::handle);
        try {
            cookieSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.getExecutor().execute(this::serveCookies);
    }

    public String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
    /** Where the visitor cookie (utid) is served. */
    public String getUtidUrl() { return "http://127.0.0.1:" + cookieSocket.getLocalPort() + "/eg.js"; }
    /** Where the stream look-up is served. */
    public String getUpsUrl() { return getBaseUrl() + "ups/get.json"; }
    public void stop() {
        try {
            cookieSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        Loopback.stop(server);
    }
    public void setFailing(boolean failing) { this.failing = failing; }

    public void addUser(String id, String name) { users.put(id, name); }
    public void addVideo(Video v) { videos.put(v.id(), v); }
    public void addPlaylist(Playlist p) { playlists.put(p.id(), p); }

    private void video(String id, String user, String title, int seconds, int height, long views, String... tags) {
        String published = String.format(Locale.ROOT, "2017-%02d-%02d 10:%02d:00", 1 + videos.size() % 12, 1 + videos.size(), videos.size());
        addVideo(new Video(id, user, title, title + ", filmed for VR.", seconds, height, views, published, List.of(tags)));
    }

    /**
     * Two users. "VR Travel Studio" ({@link #TRAVEL_USER}) has "Temples of Kyoto 360" (3 videos),
     * "Great Wall in VR" (3 360° videos and a flat lecture) and "City Nights 360" (2); "Space 360 Lab"
     * has "Orbit 360" (2). Every video but the lecture is tagged "360".
     */
    public void addDefaultData() {
        addUser(TRAVEL_USER, "VR Travel Studio");
        addUser(SPACE_USER, "Space 360 Lab");
        String t = TRAVEL_USER, s = SPACE_USER;
        video("XMjQ1MDEwMDAx", t, "Kinkaku-ji Golden Pavilion 360", 42, 1080, 152000, "360", "kyoto", "temple");
        video("XMjQ1MDEwMDAy", t, "Fushimi Inari Gates 360", 35, 720, 98000, "360", "kyoto");
        video("XMjQ1MDEwMDAz", t, "Kiyomizu-dera at Dawn 360", 51, 1080, 61000, "360", "kyoto", "temple");
        video("XMjQ1MDIwMDAx", t, "Great Wall Sunrise Walk 360", 48, 1080, 240000, "360", "china");
        video("XMjQ1MDIwMDAy", t, "Mutianyu Great Wall Cable Car 360", 33, 720, 87000, "360", "china");
        video("XMjQ1MDIwMDAz", t, "Great Wall Snow Hike 360", 57, 1080, 45000, "360", "china");
        video("XMjQ1MDIwMDA0", t, "Great Wall History Lecture", 64, 720, 12000, "china", "history");
        video("XMjQ1MDMwMDAx", t, "Shanghai Bund at Night 360", 39, 1080, 130000, "360", "city");
        video("XMjQ1MDMwMDAy", t, "Hong Kong Harbour Lights 360", 44, 720, 77000, "360", "city");
        video("XMjQ1MDQwMDAx", s, "Space Station Cupola 360", 30, 1080, 310000, "360", "space");
        video("XMjQ1MDQwMDAy", s, "Moon Landing Replay 360", 55, 720, 205000, "360", "space");
        addPlaylist(new Playlist("29845601", t, "Temples of Kyoto 360", "Kyoto's temples around you.",
                List.of("XMjQ1MDEwMDAx", "XMjQ1MDEwMDAy", "XMjQ1MDEwMDAz")));
        addPlaylist(new Playlist("29845602", t, "Great Wall in VR", "Walks on the Great Wall.",
                List.of("XMjQ1MDIwMDAx", "XMjQ1MDIwMDAy", "XMjQ1MDIwMDAz", "XMjQ1MDIwMDA0")));
        addPlaylist(new Playlist("29845603", t, "City Nights 360", "Skylines after dark.",
                List.of("XMjQ1MDMwMDAx", "XMjQ1MDMwMDAy")));
        addPlaylist(new Playlist("29845604", s, "Orbit 360", "Space, all around.",
                List.of("XMjQ1MDQwMDAx", "XMjQ1MDQwMDAy")));
    }

    // ---------------------------------------------------------------- HTTP

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status, code;
        final String type;
        ApiError(int status, int code, String type, String description) {
            super(description); this.status = status; this.code = code; this.type = type;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> q = YoutubeServer.firstValues(rawQuery);
            try {
                if (failing) throw new ApiError(500, 1012, "SystemException", "Service unavailable");
                switch (path) {
                    case "searches/video/by_keyword.json" -> sendJson(ex, 200, search(q));
                    case "playlists/videos.json" -> sendJson(ex, 200, playlistVideos(q));
                    case "playlists/by_user.json" -> sendJson(ex, 200, userPlaylists(q));
                    case "ups/get.json" -> sendJson(ex, 200, ups(q));
                    case "playlist/m3u8" -> YoutubeServer.send(ex, 200, "application/vnd.apple.mpegurl", m3u8(q).getBytes(StandardCharsets.UTF_8));
                    default -> {
                        if (path.matches("thumbs/\\w+\\.png")) {
                            YoutubeServer.send(ex, 200, "image/png", YoutubeServer.png(path.substring(7, path.length() - 4), 256, 144));
                        } else if (path.matches("ts/\\w+/\\w+/\\d+\\.ts")) {
                            YoutubeServer.send(ex, 200, "video/mp2t", segment(path.split("/")));
                        } else {
                            throw new ApiError(404, 1001, "NotFoundException", "No such resource: /" + path);
                        }
                    }
                }
            } catch (ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("code", e.code);
                error.addProperty("type", e.type);
                error.addProperty("description", e.getMessage());
                JsonObject root = new JsonObject();
                root.add("error", error);
                sendJson(ex, e.status, root);
            } catch (RuntimeException e) {
                YoutubeServer.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void sendJson(HttpExchange ex, int status, JsonObject body) throws IOException {
        YoutubeServer.send(ex, status, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static String required(Map<String, String> q, String name) throws ApiError {
        String v = q.get(name);
        if (v == null || v.isBlank()) throw new ApiError(400, 1002, "ParameterException", "Missing parameter: " + name);
        return v.trim();
    }

    private static int intParam(Map<String, String> q, String name, int dflt, int min, int max) throws ApiError {
        String v = q.get(name);
        try {
            int n = v == null ? dflt : Integer.parseInt(v.trim());
            if (n < min || n > max) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw new ApiError(400, 1003, "ParameterException", "Invalid parameter: " + name + " (" + min + ".." + max + ")");
        }
    }

    // ---------------------------------------------------------------- lists

    private JsonObject search(Map<String, String> q) throws ApiError {
        String[] words = required(q, "keyword").toLowerCase(Locale.ROOT).split("\\s+");
        Predicate<Video> hit = v -> Arrays.stream(words).allMatch(w ->
                v.title().toLowerCase(Locale.ROOT).contains(w) || v.tags().contains(w));
        return page(q, "videos", snapshot(videos).stream().filter(hit).map(this::videoJson).toList());
    }

    private JsonObject playlistVideos(Map<String, String> q) throws ApiError {
        Playlist p = playlists.get(required(q, "playlist_id"));
        if (p == null) throw new ApiError(404, 135001, "NotFoundException", "Playlist not exists");
        return page(q, "videos", p.videoIds().stream().map(videos::get).filter(v -> v != null).map(this::videoJson).toList());
    }

    private JsonObject userPlaylists(Map<String, String> q) throws ApiError {
        String user = required(q, "user_id");
        if (!users.containsKey(user)) throw new ApiError(404, 120010223, "NotFoundException", "User not exists");
        return page(q, "playlists", snapshot(playlists).stream().filter(p -> p.userId().equals(user)).map(this::playlistJson).toList());
    }

    private static JsonObject page(Map<String, String> q, String name, List<JsonObject> all) throws ApiError {
        int count = intParam(q, "count", 20, 1, 100), page = intParam(q, "page", 1, 1, 10000);
        JsonArray items = new JsonArray();
        all.stream().skip((long) (page - 1) * count).limit(count).forEach(items::add);
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.add(name, items);
        return o;
    }

    private JsonObject videoJson(Video v) {
        JsonObject o = common(v.id(), "http://v.youku.com/v_show/id_" + v.id() + ".html", v.seconds(), v.description(), v.published(), v.views());
        o.addProperty("title", v.title());
        o.addProperty("thumbnail", getBaseUrl() + "thumbs/" + v.id() + ".png");
        o.addProperty("bigThumbnail", getBaseUrl() + "thumbs/" + v.id() + ".png");
        o.addProperty("comment_count", v.views() / 1000);
        JsonObject user = new JsonObject();
        user.addProperty("id", v.userId());
        user.addProperty("name", users.get(v.userId()));
        o.add("user", user);
        return o;
    }

    private JsonObject playlistJson(Playlist p) {
        List<Video> vs = p.videoIds().stream().map(videos::get).filter(v -> v != null).toList();
        JsonObject o = common(p.id(), "http://list.youku.com/albumlist/show/id_" + p.id() + ".html",
                vs.stream().mapToInt(Video::seconds).sum(), p.description(),
                vs.isEmpty() ? "2017-01-01 00:00:00" : vs.get(0).published(), vs.stream().mapToLong(Video::views).sum());
        o.addProperty("name", p.name());
        o.addProperty("video_count", vs.size());
        o.addProperty("thumbnail", vs.isEmpty() ? "" : getBaseUrl() + "thumbs/" + vs.get(0).id() + ".png");
        return o;
    }

    private static JsonObject common(String id, String link, int seconds, String description, String published, long views) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("link", link);
        o.addProperty("duration", String.format(Locale.ROOT, "%d.00", seconds));
        o.addProperty("description", description);
        o.addProperty("published", published);
        o.addProperty("view_count", views);
        return o;
    }

    private static <T> List<T> snapshot(Map<String, T> m) {
        synchronized (m) { return new ArrayList<>(m.values()); }
    }

    // ---------------------------------------------------------------- streams

    /**
     * Answers the visitor cookie on its own socket: com.sun.net.httpserver writes header names as
     * "Set-cookie", and the JVM's HttpURLConnection (unlike Android's) looks header names up by case.
     */
    private void serveCookies() {
        while (!cookieSocket.isClosed()) {
            try (Socket socket = cookieSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // the request line and headers are not needed
                }
                String cna = visitorId(socket.getRemoteSocketAddress() + "#" + utids.size());
                String head = failing ? "HTTP/1.1 500 Internal Server Error\r\n" : "HTTP/1.1 200 OK\r\nSet-Cookie: cna=" + cna + "; Path=/; Max-Age=31536000\r\n";
                byte[] body = failing ? new byte[0] : ("goldlog.Etag=\"" + cna + "\";").getBytes(StandardCharsets.UTF_8);
                if (!failing) utids.add(cna);
                OutputStream out = socket.getOutputStream();
                out.write((head + "Content-Type: application/javascript\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // a closed socket ends the loop; a broken connection is dropped
            }
        }
    }

    private static String visitorId(String seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().withoutPadding().encodeToString(Arrays.copyOf(hash, 18)).replace('/', '_').replace('+', '-');
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject ups(Map<String, String> q) {
        JsonObject data = new JsonObject();
        Video v = videos.get(q.getOrDefault("vid", ""));
        String utid = q.getOrDefault("utid", "");
        int code = q.getOrDefault("ccode", "").isEmpty() || q.getOrDefault("ckey", "").isEmpty() ? -6001
                : !utids.contains(utid) ? -6002 : v == null ? -6004 : 0;
        if (code != 0) {
            JsonObject error = new JsonObject();
            error.addProperty("code", code);
            error.addProperty("note", code == -6001 ? "client key invalid" : code == -6002 ? "utid invalid" : "video not exists");
            data.add("error", error);
        } else {
            JsonObject video = new JsonObject();
            video.addProperty("encodeid", v.id());
            video.addProperty("title", v.title());
            video.addProperty("seconds", v.seconds());
            data.add("video", video);
            JsonArray streams = new JsonArray();
            for (int i = 0; i < HEIGHTS.length && HEIGHTS[i] <= v.height(); i++) {
                JsonObject s = new JsonObject();
                s.addProperty("stream_type", STREAM_TYPES[i]);
                s.addProperty("width", HEIGHTS[i] * 2);
                s.addProperty("height", HEIGHTS[i]);
                s.addProperty("milliseconds_video", v.seconds() * 1000);
                s.addProperty("m3u8_url", getBaseUrl() + "playlist/m3u8?vid=" + v.id() + "&type=" + STREAM_TYPES[i]
                        + "&utid=" + URLEncoder.encode(utid, StandardCharsets.UTF_8));
                streams.add(s);
            }
            data.add("stream", streams);
        }
        JsonObject root = new JsonObject();
        root.add("data", data);
        return root;
    }

    private Video streamOf(String vid, String type) throws ApiError {
        Video v = videos.get(vid);
        int level = Arrays.asList(STREAM_TYPES).indexOf(type);
        if (v == null || level < 0 || HEIGHTS[level] > v.height())
            throw new ApiError(404, 1001, "NotFoundException", "No stream " + type + " for " + vid);
        return v;
    }

    private String m3u8(Map<String, String> q) throws ApiError {
        String type = required(q, "type");
        Video v = streamOf(required(q, "vid"), type);
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (int n = 0, left = v.seconds(); left > 0; n++, left -= SEGMENT_SECONDS) {
            out.append("#EXTINF:").append(Math.min(left, SEGMENT_SECONDS)).append(".0,\n")
                    .append(getBaseUrl()).append("ts/").append(v.id()).append('/').append(type).append('/').append(n).append(".ts\n");
        }
        return out.append("#EXT-X-ENDLIST\n").toString();
    }

    private byte[] segment(String[] path) throws ApiError {
        Video v = streamOf(path[1], path[2]);
        int n = Integer.parseInt(path[3].substring(0, path[3].length() - 3));
        if (n * SEGMENT_SECONDS >= v.seconds()) throw new ApiError(404, 1001, "NotFoundException", "No segment " + n);
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xff);
        packet[0] = 0x47;
        packet[1] = 0x1f;
        packet[2] = (byte) 0xff;
        packet[3] = 0x10;
        return packet;
    }
}
