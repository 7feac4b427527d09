package in.bravebex.stubs.vimeo;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.bravebex.stubs.Loopback;
import in.bravebex.stubs.youtube.YoutubeServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Vimeo's API (api.vimeo.com) and its video player pages (player.vimeo.com), for tests
 * and runs.
 * <p>
 * A small HTTP server on 127.0.0.1 (free port) that keeps a data set in memory and computes every
 * answer from the request and that data:
 * <ul>
 * <li>{@code POST oauth/authorize/client?grant_type=client_credentials} with {@code Authorization: basic
 * base64(client id:secret)}: {@code {access_token, token_type, scope}} for the client it was made for,
 * 401 for any other.</li>
 * <li>{@code GET videos?query=&per_page=&page=&access_token=} (videos whose name or description has every
 * word) and {@code GET channels/<id>/videos?per_page=&page=&access_token=}: {@code {total, page, per_page,
 * data}}, each video with uri, name, description, width, height, pictures.sizes and spatial (null for 2D
 * videos); an unknown token gives 401, an unknown channel 404.</li>
 * <li>{@code GET video/<id>}: the player page, whose {@code var config = {...};} lists the progressive
 * streams (request.files.progressive: width, mime, url, quality, id, height), one per height up to the
 * video's own.</li>
 * <li>{@code GET media/<id>/<quality>.mp4}: a few bytes of mp4; {@code GET thumbs/<id>_<w>x<h>.png}: a PNG.</li>
 * </ul>
 * {@link #setFailing(boolean)} makes every request answer 500. {@link #streamScript()} is the backend's
 * dynamic script for these player pages.
 */
public final class VimeoServer {
    public static final String CLIENT_ID = "bravebex-test-client";
    public static final String SECRET = "bravebex-test-secret";
    public static final String STAFF_PICKS = "staffpicks";
    private static final int[] HEIGHTS = {360, 540, 720, 1080, 2160};

    /** One video; stereo is null for a 2D video, else the 360 video's stereo format ("mono", "left-right", "top-bottom"). */
    public record Video(String id, String name, String description, int width, int height, String stereo) {}

    private final Map<String, Video> videos = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, List<String>> channels = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private volatile boolean failing;

    /** Starts a server with the built-in data: the channel {@link #STAFF_PICKS} (three 2D, three 360 videos) and a 360 video outside it. */
    public VimeoServer() {
        video("200000001", "Above the Fjords 360", "A slow flight over Norway's fjords.", 3840, 1920, "mono");
        video("200000002", "Lisbon Night Tram", "Riding tram 28 after dark.", 1920, 1080, null);
        video("200000003", "Inside the Glacier 360 3D", "Top-bottom stereo walk through an ice cave.", 3840, 1920, "top-bottom");
        video("200000004", "The Paper Boat", "A short animated film about a rainy day.", 1280, 720, null);
        video("200000005", "Desert Skydive 360", "Side-by-side stereo freefall over the dunes.", 3840, 1920, "left-right");
        video("200000006", "Glacier Lagoon Kayak", "Paddling among icebergs.", 1920, 1080, null);
        video("200000007", "Northern Lights 360", "A night under the aurora, above the glacier.", 3840, 1920, "mono");
        channels.put(STAFF_PICKS, List.of("200000001", "200000002", "200000003", "200000004", "200000005", "200000006"));
        server = Loopback.serve("vimeo-stub", this::handle);
    }

    /** {@code http://127.0.0.1:<port>}, without a trailing slash: the API's and the player pages' root. */
    public String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public void stop() { Loopback.stop(server); }
    public void setFailing(boolean failing) { this.failing = failing; }
    /** Method, path and query, then the Accept header, of every request received, oldest first. */
    public List<String> getRequests() { return new ArrayList<>(requests); }

    private void video(String id, String name, String description, int width, int height, String stereo) {
        videos.put(id, new Video(id, name, description, width, height, stereo));
    }

    /**
     * The dynamic script for id "vimeo" as the backend serves it: {@code [{name, script}]} commands; the
     * first downloads the player page through the engine's download command, the second maps the
     * page's progressive streams to {@code {streamN: {videoId, url, width, height, quality}}}.
     */
    public JsonArray streamScript() {
        JsonArray commands = new JsonArray();
        commands.add(command("page", "function page(ctx, results) { ctx.commands = [{name: 'download', verb: 'GET', url: '"
                + getBaseUrl() + "/video/' + encodeURIComponent(ctx.videoId), headers: [{name: 'Accept', value: 'text/html'}]}];"
                + " return ctx; }"));
        commands.add(command("streams", "function streams(ctx, results) {"
                + " if (results[0].status != 200) throw 'player page answered ' + results[0].status;"
                + " var config = JSON.parse(/var config = (\\{.*?\\});/.exec(results[0].body)[1]);"
                + " var out = {};"
                + " config.request.files.progressive.forEach(function (s, i) {"
                + " out['stream' + i] = {videoId: ctx.videoId, url: s.url, width: s.width, height: s.height, quality: s.quality}; });"
                + " return out; }"));
        return commands;
    }

    private static JsonObject command(String name, String script) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("script", script);
        return o;
    }

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String rawQuery = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestMethod() + " /" + path + (rawQuery == null ? "" : "?" + rawQuery) + " " + ex.getRequestHeaders().getFirst("Accept"));
            Map<String, List<String>> q = YoutubeServer.parseQuery(rawQuery);
            String[] p = path.split("/");
            try {
                if (failing) throw new ApiError(500, "Something strange occurred. Please try again.");
                if (path.equals("oauth/authorize/client") && ex.getRequestMethod().equals("POST")) {
                    json(ex, 200, authorize(ex.getRequestHeaders().getFirst("Authorization"), first(q, "grant_type")));
                } else if (path.equals("videos") || p.length == 3 && p[0].equals("channels") && p[2].equals("videos")) {
                    if (!tokens.contains(String.valueOf(first(q, "access_token"))))
                        throw new ApiError(401, "You must provide a valid authenticated access token.");
                    json(ex, 200, list(p.length == 3 ? channel(p[1]) : search(first(q, "query")), q));
                } else if (p.length == 2 && p[0].equals("video")) {
                    YoutubeServer.send(ex, 200, "text/html; charset=UTF-8", playerPage(videoOr404(p[1])).getBytes(StandardCharsets.UTF_8));
                } else if (p.length == 3 && p[0].equals("media") && streamHeights(videoOr404(p[1])).stream()
                        .anyMatch(h -> p[2].equals(h + "p.mp4"))) {
                    YoutubeServer.send(ex, 200, "video/mp4", YoutubeServer.MP4_BODY);
                } else if (path.matches("thumbs/\\d+_\\d+x\\d+\\.png")) {
                    String[] size = p[1].substring(p[1].indexOf('_') + 1, p[1].length() - 4).split("x");
                    YoutubeServer.send(ex, 200, "image/png", YoutubeServer.png(p[1], Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                } else {
                    throw new ApiError(404, "The requested page could not be found.");
                }
            } catch (ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("error", e.getMessage());
                json(ex, e.code, error);
            }
        }
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static void json(HttpExchange ex, int code, JsonObject body) throws IOException {
        YoutubeServer.send(ex, code, "application/vnd.vimeo.*+json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject authorize(String authorization, String grantType) throws ApiError {
        if (!"client_credentials".equals(grantType)) throw new ApiError(400, "Unsupported grant type: " + grantType);
        String basic = authorization == null || !authorization.toLowerCase(Locale.ROOT).startsWith("basic ") ? ""
                : new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        if (!basic.equals(CLIENT_ID + ":" + SECRET)) throw new ApiError(401, "You must provide a valid client id and secret.");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("scope", "public");
        return o;
    }

    private List<Video> channel(String id) throws ApiError {
        List<String> ids = channels.get(id);
        if (ids == null) throw new ApiError(404, "The requested channel couldn't be found.");
        List<Video> found = new ArrayList<>();
        for (String v : ids) found.add(videos.get(v));
        return found;
    }

    private List<Video> search(String query) throws ApiError {
        if (query == null || query.isBlank()) throw new ApiError(400, "The query parameter is required.");
        List<Video> found = new ArrayList<>();
        synchronized (videos) {
            for (Video v : videos.values()) {
                String text = (v.name() + " " + v.description()).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) all &= text.contains(word);
                if (all) found.add(v);
            }
        }
        return found;
    }

    private JsonObject list(List<Video> all, Map<String, List<String>> q) throws ApiError {
        int perPage, page;
        try {
            perPage = first(q, "per_page") == null ? 25 : Integer.parseInt(first(q, "per_page"));
            page = first(q, "page") == null ? 1 : Integer.parseInt(first(q, "page"));
        } catch (NumberFormatException e) {
            throw new ApiError(400, "per_page and page must be numbers.");
        }
        if (perPage < 1 || perPage > 100 || page < 1) throw new ApiError(400, "per_page must be 1 to 100 and page at least 1.");
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * perPage; i < Math.min(all.size(), page * perPage); i++) data.add(videoJson(all.get(i)));
        JsonObject o = new JsonObject();
        o.addProperty("total", all.size());
        o.addProperty("page", page);
        o.addProperty("per_page", perPage);
        o.add("data", data);
        return o;
    }

    private JsonObject videoJson(Video v) {
        JsonObject o = new JsonObject();
        o.addProperty("uri", "/videos/" + v.id());
        o.addProperty("name", v.name());
        o.addProperty("description", v.description());
        o.addProperty("link", getBaseUrl() + "/video/" + v.id());
        o.addProperty("width", v.width());
        o.addProperty("height", v.height());
        JsonArray sizes = new JsonArray();
        for (int w : new int[]{100, 295, 640}) {
            JsonObject size = new JsonObject();
            size.addProperty("width", w);
            size.addProperty("height", w * 9 / 16);
            size.addProperty("link", getBaseUrl() + "/thumbs/" + v.id() + "_" + w + "x" + w * 9 / 16 + ".png?r=pad");
            sizes.add(size);
        }
        JsonObject pictures = new JsonObject();
        pictures.add("sizes", sizes);
        o.add("pictures", pictures);
        if (v.stereo() == null) {
            o.add("spatial", JsonNull.INSTANCE);
        } else {
            JsonObject spatial = new JsonObject();
            spatial.addProperty("projection", "equirectangular");
            spatial.addProperty("stereo_format", v.stereo());
            o.add("spatial", spatial);
        }
        return o;
    }

    private Video videoOr404(String id) throws ApiError {
        Video v = videos.get(id);
        if (v == null) throw new ApiError(404, "Sorry, this video does not exist.");
        return v;
    }

    private static List<Integer> streamHeights(Video v) {
        List<Integer> heights = new ArrayList<>();
        for (int h : HEIGHTS) if (h <= v.height()) heights.add(h);
        return heights;
    }

    /** The player page: its config lists one progressive stream per height, widest last. */
    private String playerPage(Video v) {
        JsonArray progressive = new JsonArray();
        for (int h : streamHeights(v)) {
            JsonObject s = new JsonObject();
            s.addProperty("width", v.width() * h / v.height());
            s.addProperty("mime", "video/mp4");
            s.addProperty("url", getBaseUrl() + "/media/" + v.id() + "/" + h + "p.mp4");
            s.addProperty("quality", h + "p");
            s.addProperty("id", v.id() + h);
            s.addProperty("height", h);
            progressive.add(s);
        }
        JsonObject files = new JsonObject();
        files.add("progressive", progressive);
        JsonObject request = new JsonObject();
        request.add("files", files);
        JsonObject video = new JsonObject();
        video.addProperty("id", Long.parseLong(v.id()));
        video.addProperty("title", v.name());
        JsonObject config = new JsonObject();
        config.add("request", request);
        config.add("video", video);
        return "<!DOCTYPE html><html><head><title>" + v.name() + " on Vimeo</title></head><body><div class=\"player\"></div>"
                + "<script>(function(){var config = " + config + "; window.playerConfig = config;})();</script></body></html>";
    }
}
