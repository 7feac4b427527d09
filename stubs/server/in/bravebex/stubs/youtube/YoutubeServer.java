package in.bravebex.stubs.youtube;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.bravebex.stubs.Loopback;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

/**
 * Stand-in for YouTube's Data API v3 and for YouTube's stream look-up, for tests and runs.
 * <p>
 * A small HTTP server on 127.0.0.1 (free port) that keeps a data set in memory and computes every
 * answer from the request and that data:
 * <ul>
 * <li>{@code GET youtube/v3/playlistItems|search|videos|playlists}: the Data API v3 as the official
 * Java client calls it ({@code YouTube.Builder#setRootUrl(getBaseUrl())}), with its JSON shapes,
 * page tokens computed from offsets and its error JSON (unknown playlist: 404).</li>
 * <li>{@code GET thumbs/<videoId>.png[?w=&h=]}: a solid-colour PNG drawn from the video id.</li>
 * <li>{@code GET [<any prefix>/]get_video_info?video_id=<id>}: the stream look-up, a JSON list of
 * streams (360p and 720p muxed, 1080p video-only with an audioUrl; 360° videos add 2160p video-only).
 * The app reads it under its "video page host" setting; point that at {@link #getVideoPageUrl()}.</li>
 * <li>{@code GET media/<id>/<itag>.mp4}: a few bytes (an mp4 {@code ftyp} box), Content-Type
 * video/mp4 (audio/mp4 for itag 140).</li>
 * </ul>
 * {@link #setFailing(boolean)} makes every request answer 500; {@link #setRequiredKey(String)} makes
 * the Data API check the {@code key} parameter. The built-in data set is described at
 * {@link #addDefaultData()}.
 */
public final class YoutubeServer {
    public static final String VR_HORROR_PLAYLIST = "PLtnxBbkTDgElRh-BCouneCC19e5KjUobq";
    public static final String CATS_PLAYLIST = "PLbrvbxCatsInVrTestPlaylist0000001";
    public static final String NATURE_PLAYLIST = "PLbrvbxNature360TestPlaylist000001";
    public static final String TEST_CHANNEL = "UCbrvbxVrTestChannel0001";
    public static final String NATURE_CHANNEL = "UCnatureVrStudio00000001";
    public static final byte[] MP4_BODY = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0,
            'm', 'p', '4', '2', 'i', 's', 'o', 'm'};

    /** One video; 3D and 360° are derived from the tags ("3d"/"horizontal3d"/"vertical3d", "360"). */
    public record Video(String id, String channelId, String title, String description, int seconds,
                        long views, boolean restricted, String publishedAt, List<String> tags) {
        boolean is360() { return tags.contains("360"); }
        boolean is3d() { return tags.contains("3d") || tags.contains("horizontal3d") || tags.contains("vertical3d"); }
    }

    public record Playlist(String id, String channelId, String title, String description, List<String> videoIds) {}

    private final Map<String, Video> videos = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Playlist> playlists = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, String> channels = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final HttpServer server;
    private volatile boolean failing;
    private volatile String requiredKey;

    /** Starts a server with the built-in data set. */
    public static YoutubeServer start() {
        YoutubeServer s = new YoutubeServer();
        s.addDefaultData();
        return s;
    }

    /** Starts a server with an empty data set (fill it with addChannel/addVideo/addPlaylist). */
    public YoutubeServer() {
        server = Loopback.serve("youtube-stub", this::handle);
    }

    public String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
    /** Where get_video_info is served (any path prefix under the base URL works as well). */
    public String getVideoPageUrl() { return getBaseUrl(); }
    public void stop() { Loopback.stop(server); }
    public void setFailing(boolean failing) { this.failing = failing; }
    /** null (the default) accepts any key or none; otherwise other keys get 400 and none gets 403. */
    public void setRequiredKey(String key) { this.requiredKey = key; }
    /** Path and query of every request received, oldest first. */
    public List<String> getRequests() { return new ArrayList<>(requests); }

    public void addChannel(String id, String title) { channels.put(id, title); }
    public void addVideo(Video v) { videos.put(v.id(), v); }
    public void addPlaylist(Playlist p) { playlists.put(p.id(), p); }

    private void video(String id, String channel, String title, String description, int seconds, long views,
                       boolean restricted, String... tags) {
        String published = String.format(Locale.ROOT, "2017-%02d-%02dT12:00:00Z", 1 + videos.size() % 12, 1 + videos.size());
        addVideo(new Video(id, channel, title, description, seconds, views, restricted, published, List.of(tags)));
    }

    /**
     * Two channels, three playlists, 13 videos. "Bravebex VR Test Channel" owns "VR Horror"
     * ({@link #VR_HORROR_PLAYLIST}, 6 videos) and "Cats in VR" (4); "Nature VR Studio" owns
     * "Relaxing Nature 360" (3). Four videos have "cat" in the title and a fifth ("catKitten3D") is tagged "cat"; "hrNightShft" is restricted
     * (left out of search unless safeSearch=none).
     */
    public void addDefaultData() {
        addChannel(TEST_CHANNEL, "Bravebex VR Test Channel");
        addChannel(NATURE_CHANNEL, "Nature VR Studio");
        String c = TEST_CHANNEL, n = NATURE_CHANNEL;
        video("hrAsylum360", c, "Abandoned Asylum 360 VR Horror", "Walk the empty wards at night.", 312, 120400, false, "360", "horror", "vr");
        video("hrCellar360", c, "The Cellar - 360 Horror Short", "Something waits below the stairs.", 245, 88100, false, "360", "horror", "short");
        video("hrForestSBS", c, "Haunted Forest Walk in 3D", "Side-by-side 3D hike after dark.", 540, 45200, false, "3d", "horizontal3d", "horror");
        video("hrAtticCat1", c, "Cat in the Attic (360 Horror)", "Who is scratching upstairs?", 198, 230050, false, "360", "horror", "cat");
        video("hrElevatorT", c, "Ghost Elevator VR", "Top-bottom 3D 360 ride to the 13th floor.", 421, 67000, false, "360", "3d", "vertical3d", "horror");
        video("hrNightShft", c, "Night Shift Jumpscare", "Uncut security-desk horror, not for kids.", 1320, 15500, true, "horror");
        video("catCafe360x", c, "Cat Cafe Tour 360", "Sit among the cats of a Tokyo cafe.", 367, 510200, false, "360", "cat", "cafe");
        video("catKitten3D", c, "Kitten Playtime in 3D", "Kittens and yarn, side by side.", 275, 390000, false, "3d", "horizontal3d", "kitten", "cat");
        video("catLaserDot", c, "Cat vs Laser Pointer", "A classic, flat and simple.", 95, 1200000, false, "cat", "funny");
        video("catIstanbul", c, "Street Cats of Istanbul 360", "The city's famous cats, all around you.", 733, 205000, false, "360", "cat", "travel");
        video("ntLakeSunrs", n, "Mountain Lake Sunrise 360", "Calm water at dawn.", 1805, 99000, false, "360", "nature", "relax");
        video("ntReefTB360", n, "Underwater Reef 360 3D", "Top-bottom stereo dive over the reef.", 610, 143000, false, "360", "3d", "vertical3d", "nature");
        video("ntRainLeafs", n, "Rain on Leaves", "Ten minutes of rain, no music.", 600, 56000, false, "nature", "relax");
        addPlaylist(new Playlist(VR_HORROR_PLAYLIST, c, "VR Horror", "Scary 360 and 3D videos.",
                List.of("hrAsylum360", "hrCellar360", "hrForestSBS", "hrAtticCat1", "hrElevatorT", "hrNightShft")));
        addPlaylist(new Playlist(CATS_PLAYLIST, c, "Cats in VR", "Cats, in 360 and 3D.",
                List.of("catCafe360x", "catKitten3D", "catLaserDot", "catIstanbul")));
        addPlaylist(new Playlist(NATURE_PLAYLIST, n, "Relaxing Nature 360", "Calm places.",
                List.of("ntLakeSunrs", "ntReefTB360", "ntRainLeafs")));
    }

    // ---------------------------------------------------------------- HTTP

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code; final String reason, location;
        ApiError(int code, String reason, String message, String location) {
            super(message); this.code = code; this.reason = reason; this.location = location;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            requests.add("/" + path + (rawQuery == null ? "" : "?" + rawQuery));
            Map<String, List<String>> q = parseQuery(rawQuery);
            try {
                if (failing) throw new ApiError(500, "backendError", "Backend Error", null);
                if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD"))
                    throw new ApiError(405, "methodNotAllowed", "Method not allowed", null);
                if (path.startsWith("youtube/v3/")) {
                    checkKey(q);
                    JsonObject body = switch (path.substring("youtube/v3/".length())) {
                        case "playlistItems" -> playlistItems(q);
                        case "search" -> search(q);
                        case "videos" -> videosList(q);
                        case "playlists" -> playlistsList(q);
                        default -> throw new ApiError(404, "notFound", "Not Found", null);
                    };
                    send(ex, 200, "application/json; charset=UTF-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                } else if (path.matches("thumbs/[\\w-]+\\.png")) {
                    Video v = videoOr404(path.substring(7, path.length() - 4));
                    send(ex, 200, "image/png", png(v.id(), intParam(q, "w", 120, 1, 1280), intParam(q, "h", 90, 1, 720)));
                } else if (path.equals("get_video_info") || path.endsWith("/get_video_info")) {
                    String id = first(q, "video_id");
                    if (id == null) throw new ApiError(400, "required", "Required parameter: video_id", "video_id");
                    send(ex, 200, "application/json; charset=UTF-8", gson.toJson(videoInfo(videoOr404(id))).getBytes(StandardCharsets.UTF_8));
                } else if (path.matches("media/[\\w-]+/\\d+\\.mp4")) {
                    String[] p = path.split("/");
                    Video v = videoOr404(p[1]);
                    int itag = Integer.parseInt(p[2].substring(0, p[2].length() - 4));
                    boolean known = itag == 140 || streamTable(v).stream().anyMatch(s -> s[0] == itag);
                    if (!known) throw new ApiError(404, "notFound", "No stream " + itag + " for " + v.id(), null);
                    send(ex, 200, itag == 140 ? "audio/mp4" : "video/mp4", MP4_BODY);
                } else {
                    throw new ApiError(404, "notFound", "Not Found", null);
                }
            } catch (ApiError e) {
                send(ex, e.code, "application/json; charset=UTF-8", gson.toJson(errorJson(e, path)).getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    private static JsonObject errorJson(ApiError e, String path) {
        JsonObject err = new JsonObject();
        err.addProperty("message", e.getMessage());
        String resource = path.startsWith("youtube/v3/") ? path.substring(11).replaceAll("s$", "") : "";
        err.addProperty("domain", e.code >= 500 || e.code == 403 || resource.isEmpty() ? "global" : "youtube." + resource);
        err.addProperty("reason", e.reason);
        if (e.location != null) {
            err.addProperty("location", e.location);
            err.addProperty("locationType", "parameter");
        }
        JsonObject inner = new JsonObject();
        inner.addProperty("code", e.code);
        inner.addProperty("message", e.getMessage());
        JsonArray errors = new JsonArray();
        errors.add(err);
        inner.add("errors", errors);
        JsonObject root = new JsonObject();
        root.add("error", inner);
        return root;
    }

    public static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    /** The query's first value of each key. */
    public static Map<String, String> firstValues(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        parseQuery(raw).forEach((k, v) -> m.put(k, v.get(0)));
        return m;
    }

    private static String first(Map<String, List<String>> q, String k) {
        List<String> v = q.get(k);
        return v == null || v.isEmpty() || v.get(0).isEmpty() ? null : v.get(0);
    }

    /** Repeated parameters and comma-separated values, flattened (the client repeats list parameters). */
    private static List<String> list(Map<String, List<String>> q, String k) {
        List<String> out = new ArrayList<>();
        for (String v : q.getOrDefault(k, List.of()))
            for (String s : v.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    private static int intParam(Map<String, List<String>> q, String k, int def, int min, int max) throws ApiError {
        String v = first(q, k);
        if (v == null) return def;
        try {
            int n = Integer.parseInt(v);
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) { }
        throw new ApiError(400, "invalidParameter", "Invalid value '" + v + "'. Values must be within the range: [" + min + ", " + max + "]", k);
    }

    private void checkKey(Map<String, List<String>> q) throws ApiError {
        String want = requiredKey, key = first(q, "key");
        if (want == null) return;
        if (key == null) throw new ApiError(403, "forbidden", "The request is missing a valid API key.", null);
        if (!want.equals(key)) throw new ApiError(400, "badRequest", "API key not valid. Please pass a valid API key.", null);
    }

    private Video videoOr404(String id) throws ApiError {
        Video v = videos.get(id);
        if (v == null) throw new ApiError(404, "videoNotFound", "The video identified by the video_id parameter cannot be found.", "video_id");
        return v;
    }

    // ---------------------------------------------------------------- Data API

    private static List<String> parts(Map<String, List<String>> q, String... allowed) throws ApiError {
        List<String> parts = list(q, "part");
        if (parts.isEmpty()) throw new ApiError(400, "required", "Required parameter: part", "part");
        for (String p : parts)
            if (!Arrays.asList(allowed).contains(p))
                throw new ApiError(400, "unknownPart", "'" + p + "'", "part");
        return parts;
    }

    /** Page tokens are the base64 of the offset; the answer carries next/prev tokens and pageInfo. */
    private <T> JsonObject page(String kind, List<T> all, Map<String, List<String>> q, int defaultMax,
                                java.util.function.Function<T, JsonObject> toJson) throws ApiError {
        int max = intParam(q, "maxResults", defaultMax, 0, 50);
        int offset = 0;
        String token = first(q, "pageToken");
        if (token != null) {
            try {
                String s = new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
                if (!s.startsWith("offset:")) throw new IllegalArgumentException(s);
                offset = Integer.parseInt(s.substring(7));
                if (offset < 0 || offset > all.size()) throw new IllegalArgumentException(s);
            } catch (IllegalArgumentException e) {
                throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.", "pageToken");
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("etag", etag(kind + offset + max + all.size()));
        if (offset + max < all.size()) o.addProperty("nextPageToken", token(offset + max));
        if (offset > 0) o.addProperty("prevPageToken", token(Math.max(0, offset - max)));
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", all.size());
        pageInfo.addProperty("resultsPerPage", max);
        o.add("pageInfo", pageInfo);
        JsonArray items = new JsonArray();
        for (T t : all.subList(offset, Math.min(all.size(), offset + max))) items.add(toJson.apply(t));
        o.add("items", items);
        return o;
    }

    private static String token(int offset) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    private static String etag(String seed) { return Integer.toHexString(seed.hashCode()); }

    private JsonObject playlistItems(Map<String, List<String>> q) throws ApiError {
        List<String> parts = parts(q, "id", "snippet", "contentDetails", "status");
        String id = first(q, "playlistId");
        if (id == null) throw new ApiError(400, "required", "Required parameter: playlistId", "playlistId");
        Playlist p = playlists.get(id);
        if (p == null) throw new ApiError(404, "playlistNotFound",
                "The playlist identified with the request's <code>playlistId</code> parameter cannot be found.", "playlistId");
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < p.videoIds().size(); i++) if (videos.containsKey(p.videoIds().get(i))) positions.add(i);
        return page("youtube#playlistItemListResponse", positions, q, 5, pos -> {
            Video v = videos.get(p.videoIds().get(pos));
            JsonObject item = resource("youtube#playlistItem", p.id() + "." + pos);
            if (parts.contains("snippet")) {
                JsonObject s = snippet(v.publishedAt(), p.channelId(), v.title(), v.description(), v.id());
                s.addProperty("playlistId", p.id());
                s.addProperty("position", pos);
                JsonObject rid = new JsonObject();
                rid.addProperty("kind", "youtube#video");
                rid.addProperty("videoId", v.id());
                s.add("resourceId", rid);
                s.addProperty("videoOwnerChannelTitle", channels.get(v.channelId()));
                s.addProperty("videoOwnerChannelId", v.channelId());
                item.add("snippet", s);
            }
            if (parts.contains("contentDetails")) {
                JsonObject cd = new JsonObject();
                cd.addProperty("videoId", v.id());
                cd.addProperty("videoPublishedAt", v.publishedAt());
                item.add("contentDetails", cd);
            }
            if (parts.contains("status")) item.add("status", status());
            return item;
        });
    }

    private JsonObject search(Map<String, List<String>> q) throws ApiError {
        List<String> parts = parts(q, "id", "snippet");
        List<String> types = list(q, "type");
        boolean videoFilters = q.keySet().stream().anyMatch(k -> k.startsWith("video") || k.equals("relatedToVideoId"));
        if (videoFilters && !types.equals(List.of("video")))
            throw new ApiError(400, "invalidSearchFilter", "The request contains an invalid combination of search filters"
                    + " and/or restrictions. Note that you must set the <code>type</code> parameter to <code>video</code>"
                    + " if you set a value for a video-only filter.", null);
        String safe = first(q, "safeSearch") == null ? "moderate" : first(q, "safeSearch");
        String dimension = first(q, "videoDimension"), duration = first(q, "videoDuration");
        String channel = first(q, "channelId"), qs = first(q, "q");
        String[] terms = qs == null ? new String[0] : qs.toLowerCase(Locale.ROOT).trim().split("[\\s|]+");
        List<Object> hits = new ArrayList<>();
        if (types.isEmpty() || types.contains("video")) {
            for (Video v : snapshot(videos)) {
                if (v.restricted() && !safe.equals("none")) continue;
                if (channel != null && !channel.equals(v.channelId())) continue;
                if ("3d".equals(dimension) && !v.is3d() || "2d".equals(dimension) && v.is3d()) continue;
                if ("short".equals(duration) && v.seconds() >= 240 || "long".equals(duration) && v.seconds() <= 1200
                        || "medium".equals(duration) && (v.seconds() < 240 || v.seconds() > 1200)) continue;
                if (matches(terms, v.title() + "\n" + v.description() + "\n" + String.join("\n", v.tags()))) hits.add(v);
            }
        }
        if (types.isEmpty() || types.contains("playlist")) {
            for (Playlist p : snapshot(playlists))
                if ((channel == null || channel.equals(p.channelId())) && matches(terms, p.title() + "\n" + p.description())) hits.add(p);
        }
        String order = first(q, "order");
        if ("date".equals(order)) hits.sort(Comparator.comparing(o -> o instanceof Video v ? v.publishedAt() : "", Comparator.reverseOrder()));
        else if ("title".equals(order)) hits.sort(Comparator.comparing(o -> o instanceof Video v ? v.title() : ((Playlist) o).title()));
        else if ("viewCount".equals(order)) hits.sort(Comparator.comparingLong(o -> o instanceof Video v ? -v.views() : 0));
        JsonObject o = page("youtube#searchListResponse", hits, q, 5, hit -> {
            boolean isVideo = hit instanceof Video;
            Video v = isVideo ? (Video) hit : null;
            Playlist p = isVideo ? null : (Playlist) hit;
            String id = isVideo ? v.id() : p.id();
            JsonObject item = new JsonObject();
            item.addProperty("kind", "youtube#searchResult");
            item.addProperty("etag", etag("search" + id));
            JsonObject rid = new JsonObject();
            rid.addProperty("kind", isVideo ? "youtube#video" : "youtube#playlist");
            rid.addProperty(isVideo ? "videoId" : "playlistId", id);
            item.add("id", rid);
            if (parts.contains("snippet")) {
                JsonObject s = isVideo ? snippet(v.publishedAt(), v.channelId(), v.title(), v.description(), v.id())
                        : snippet("2017-01-01T00:00:00Z", p.channelId(), p.title(), p.description(), firstVideo(p));
                s.addProperty("liveBroadcastContent", "none");
                s.addProperty("publishTime", isVideo ? v.publishedAt() : "2017-01-01T00:00:00Z");
                item.add("snippet", s);
            }
            return item;
        });
        o.addProperty("regionCode", first(q, "regionCode") == null ? "US" : first(q, "regionCode"));
        return o;
    }

    private static boolean matches(String[] terms, String text) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String term : terms) {
            if (term.isEmpty()) continue;
            if (term.startsWith("-") ? term.length() > 1 && t.contains(term.substring(1)) : !t.contains(term)) return false;
        }
        return true;
    }

    private JsonObject videosList(Map<String, List<String>> q) throws ApiError {
        List<String> parts = parts(q, "id", "snippet", "contentDetails", "statistics", "status", "player");
        List<String> ids = list(q, "id");
        List<Video> found = new ArrayList<>();
        if (!ids.isEmpty()) {
            if (ids.size() > 50) throw new ApiError(400, "invalidParameter", "Too many ids (max 50)", "id");
            for (String id : ids) if (videos.containsKey(id)) found.add(videos.get(id));
        } else if ("mostPopular".equals(first(q, "chart"))) {
            found.addAll(snapshot(videos));
            found.removeIf(Video::restricted);
            found.sort(Comparator.comparingLong(v -> -v.views()));
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: myRated, chart, id", null);
        }
        Map<String, List<String>> paging = ids.isEmpty() ? q : new LinkedHashMap<>(Map.of("maxResults", List.of("50")));
        return page("youtube#videoListResponse", found, paging, ids.isEmpty() ? 5 : 50, v -> {
            JsonObject item = resource("youtube#video", v.id());
            if (parts.contains("snippet")) {
                JsonObject s = snippet(v.publishedAt(), v.channelId(), v.title(), v.description(), v.id());
                JsonArray tags = new JsonArray();
                v.tags().forEach(tags::add);
                s.add("tags", tags);
                s.addProperty("categoryId", "24");
                s.addProperty("liveBroadcastContent", "none");
                item.add("snippet", s);
            }
            if (parts.contains("contentDetails")) {
                JsonObject cd = new JsonObject();
                cd.addProperty("duration", isoDuration(v.seconds()));
                cd.addProperty("dimension", v.is3d() ? "3d" : "2d");
                cd.addProperty("definition", "hd");
                cd.addProperty("caption", "false");
                cd.addProperty("licensedContent", false);
                cd.addProperty("projection", v.is360() ? "360" : "rectangular");
                if (v.restricted()) {
                    JsonObject rating = new JsonObject();
                    rating.addProperty("ytRating", "ytAgeRestricted");
                    cd.add("contentRating", rating);
                }
                item.add("contentDetails", cd);
            }
            if (parts.contains("statistics")) {
                JsonObject st = new JsonObject();
                st.addProperty("viewCount", String.valueOf(v.views()));
                st.addProperty("likeCount", String.valueOf(v.views() / 20));
                st.addProperty("favoriteCount", "0");
                st.addProperty("commentCount", String.valueOf(v.views() / 500));
                item.add("statistics", st);
            }
            if (parts.contains("status")) item.add("status", status());
            return item;
        });
    }

    private JsonObject playlistsList(Map<String, List<String>> q) throws ApiError {
        List<String> parts = parts(q, "id", "snippet", "contentDetails", "status");
        String channel = first(q, "channelId");
        List<String> ids = list(q, "id");
        List<Playlist> found = new ArrayList<>();
        if (channel != null) {
            if (!channels.containsKey(channel)) throw new ApiError(404, "channelNotFound",
                    "The channel specified in the <code>channelId</code> parameter cannot be found.", "channelId");
            for (Playlist p : snapshot(playlists)) if (p.channelId().equals(channel)) found.add(p);
        } else if (!ids.isEmpty()) {
            for (String id : ids) if (playlists.containsKey(id)) found.add(playlists.get(id));
        } else {
            throw new ApiError(400, "missingRequiredParameter", "No filter selected. Expected one of: channelId, id, mine", null);
        }
        return page("youtube#playlistListResponse", found, q, 5, p -> {
            JsonObject item = resource("youtube#playlist", p.id());
            if (parts.contains("snippet")) {
                JsonObject s = snippet("2017-01-01T00:00:00Z", p.channelId(), p.title(), p.description(), firstVideo(p));
                item.add("snippet", s);
            }
            if (parts.contains("contentDetails")) {
                JsonObject cd = new JsonObject();
                cd.addProperty("itemCount", p.videoIds().stream().filter(videos::containsKey).count());
                item.add("contentDetails", cd);
            }
            if (parts.contains("status")) item.add("status", status());
            return item;
        });
    }

    private static <T> List<T> snapshot(Map<String, T> m) {
        synchronized (m) { return new ArrayList<>(m.values()); }
    }

    private String firstVideo(Playlist p) {
        return p.videoIds().stream().filter(videos::containsKey).findFirst().orElse(null);
    }

    private static JsonObject resource(String kind, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("etag", etag(kind + id));
        o.addProperty("id", id);
        return o;
    }

    private static JsonObject status() {
        JsonObject o = new JsonObject();
        o.addProperty("privacyStatus", "public");
        return o;
    }

    private JsonObject snippet(String published, String channelId, String title, String description, String thumbVideo) {
        JsonObject s = new JsonObject();
        s.addProperty("publishedAt", published);
        s.addProperty("channelId", channelId);
        s.addProperty("title", title);
        s.addProperty("description", description);
        JsonObject thumbs = new JsonObject();
        if (thumbVideo != null) {
            int[][] sizes = {{120, 90}, {320, 180}, {480, 360}};
            String[] names = {"default", "medium", "high"};
            for (int i = 0; i < sizes.length; i++) {
                JsonObject t = new JsonObject();
                t.addProperty("url", getBaseUrl() + "thumbs/" + thumbVideo + ".png?w=" + sizes[i][0] + "&h=" + sizes[i][1]);
                t.addProperty("width", sizes[i][0]);
                t.addProperty("height", sizes[i][1]);
                thumbs.add(names[i], t);
            }
        }
        s.add("thumbnails", thumbs);
        s.addProperty("channelTitle", channels.getOrDefault(channelId, ""));
        return s;
    }

    private static String isoDuration(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return "PT" + (h > 0 ? h + "H" : "") + (m > 0 ? m + "M" : "") + (s > 0 || seconds == 0 ? s + "S" : "");
    }

    // ---------------------------------------------------------------- streams and media

    /** {itag, width, height, videoOnly}; 360° videos get a 2160p video-only stream as well. */
    private static List<int[]> streamTable(Video v) {
        List<int[]> t = new ArrayList<>(List.of(new int[]{18, 640, 360, 0}, new int[]{22, 1280, 720, 0}, new int[]{137, 1920, 1080, 1}));
        if (v.is360()) t.add(new int[]{266, 3840, 2160, 1});
        return t;
    }

    private JsonObject videoInfo(Video v) {
        JsonObject o = new JsonObject();
        o.addProperty("videoId", v.id());
        o.addProperty("title", v.title());
        o.addProperty("is360", v.is360());
        JsonArray streams = new JsonArray();
        String media = getBaseUrl() + "media/" + v.id() + "/";
        for (int[] s : streamTable(v)) {
            JsonObject j = new JsonObject();
            j.addProperty("itag", s[0]);
            j.addProperty("url", media + s[0] + ".mp4");
            j.addProperty("width", s[1]);
            j.addProperty("height", s[2]);
            j.addProperty("quality", s[2] + "p");
            j.addProperty("mime", "video/mp4");
            j.add("audioUrl", s[3] == 1 ? gson.toJsonTree(media + "140.mp4") : com.google.gson.JsonNull.INSTANCE);
            streams.add(j);
        }
        o.add("streams", streams);
        return o;
    }

    public static byte[] png(String seed, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = (seed.hashCode() & 0x7f7f7f) | 0x404040;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** Runs the server with the built-in data until killed: {@code java ... YoutubeServer}. */
    public static void main(String[] args) throws InterruptedException {
        YoutubeServer s = start();
        System.out.println("YouTube stand-in at " + s.getBaseUrl());
        Thread.currentThread().join();
    }
}
