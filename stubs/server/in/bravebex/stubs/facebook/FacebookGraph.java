package in.bravebex.stubs.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.bravebex.stubs.Loopback;
import in.bravebex.stubs.youtube.YoutubeServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for Facebook's side of sign-in: the accounts and access tokens that its login dialog
 * grants, and the Graph API calls made with them ({@code bravebex.facebookGraphUrl}); and for its
 * video search and video pages ({@code bravebex.facebookPageUrl}), over the small data set in
 * {@link #VIDEOS}.
 * <p>
 * A small HTTP server on 127.0.0.1 (free port), its store in memory. {@link #login} is what the
 * login dialog's server does when a user signs in: the account of that name (made on first use)
 * gets a new access token for the permissions asked for. The Graph API answers from the store for
 * the token given as {@code access_token}:
 * <ul>
 * <li>{@code GET me}: {@code {id, name}}.</li>
 * <li>{@code GET me/permissions}: {@code {data: [{permission, status: "granted"}]}}.</li>
 * <li>{@code GET v2.8/<video id>?fields=source}: {@code {id, source}}, the video's own stream.</li>
 * </ul>
 * An unknown token gives 400 with Graph's {@code OAuthException} error (code 190). The pages, in the
 * markup of Facebook's desktop pages that the app reads:
 * <ul>
 * <li>{@code GET search/videos/?q=}: the videos whose titles hold every word of {@code q}
 * (any case), each with its id, rank, and a play link to its page labelled with its title.</li>
 * <li>{@code GET <owner>/videos/<video id>/}: the video's player, with its streams as the page
 * gives them: a DASH manifest of quality streams (lowest first), a {@code fallbackUriList} of
 * {@code sd} and {@code hd}, or none (then only the Graph {@code source} has it). An unknown video,
 * or one of another owner, gives a 404 page.</li>
 * <li>{@code GET media/<video id>/<name>.mp4}: a few bytes of mp4.</li>
 * </ul>
 * {@link #setFailing(boolean)} makes the server drop every request unanswered, as an unreachable one.
 */
public final class FacebookGraph {
    /** A video: its page gives its streams as "dash" (the qualities), "fallback" or "none". */
    public record Video(String id, String owner, String title, String page, List<String> qualities) {}

    public static final List<Video> VIDEOS = List.of(
            new Video("10150001", "wanderlens", "Venice Gondola Ride - 360 Travel", "dash", List.of("360p", "720p", "1080p")),
            new Video("10150002", "wanderlens", "Rome & Florence Walk | 360 Travel", "fallback", List.of()),
            new Video("10150003", "skyhigh", "Skydive Over Dubai (360 Travel)", "none", List.of()),
            new Video("10150004", "deepblue", "Coral Reef Night Dive 360", "dash", List.of("360p", "720p")),
            new Video("10150005", "deepblue", "Whale Sharks Up Close - 360 Ocean", "dash", List.of("480p")),
            new Video("10150006", "orbitvr", "Spacewalk Outside the ISS in VR", "dash", List.of("720p")));

    private final Map<String, JsonObject> accountsByName = new LinkedHashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private volatile boolean failing;

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = Loopback.serve("facebook-graph", this::serve);
    }

    /** {@code http://127.0.0.1:<port>}, the Graph API's base URL. */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Signs the named user in (the account is made on first use) and grants a new token for the permissions. */
    public synchronized String login(String name, Collection<String> permissions) {
        JsonObject account = accountsByName.computeIfAbsent(name, n -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(100_000_000_000_000L + accountsByName.size() + 1));
            o.addProperty("name", n);
            return o;
        });
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder("EAA");
        for (byte b : bytes) token.append(String.format("%02x", b));
        JsonObject grant = new JsonObject();
        grant.add("account", account);
        JsonArray granted = new JsonArray();
        permissions.forEach(granted::add);
        grant.add("permissions", granted);
        tokens.put(token.toString(), grant);
        return token.toString();
    }

    /** The account ({@code id}, {@code name}) that the token was granted to, or null for an unknown token. */
    public synchronized JsonObject me(String token) {
        JsonObject grant = token == null ? null : tokens.get(token);
        return grant == null ? null : grant.getAsJsonObject("account").deepCopy();
    }

    private synchronized JsonObject answer(String path, String token, String fields) {
        JsonObject grant = token == null ? null : tokens.get(token);
        JsonObject o = new JsonObject();
        if (grant == null) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Invalid OAuth access token.");
            error.addProperty("type", "OAuthException");
            error.addProperty("code", 190);
            o.add("error", error);
        } else if (path.equals("/me")) {
            o = me(token);
        } else if (path.startsWith("/v2.8/") && "source".equals(fields)) {
            Video video = video(path.substring("/v2.8/".length()));
            if (video == null) return null;
            o.addProperty("id", video.id());
            o.addProperty("source", media(video, "source"));
        } else if (path.equals("/me/permissions")) {
            JsonArray data = new JsonArray();
            grant.getAsJsonArray("permissions").forEach(p -> {
                JsonObject entry = new JsonObject();
                entry.add("permission", p);
                entry.addProperty("status", "granted");
                data.add(entry);
            });
            o.add("data", data);
        } else {
            return null;
        }
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        Map<String, String> query = YoutubeServer.firstValues(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        if (failing) {
            ex.close();
            return;
        }
        Matcher page = Pattern.compile("/([^/]*)/videos/([^/]+)").matcher(path);
        if (path.equals("/search/videos")) {
            YoutubeServer.send(ex, 200, "text/html; charset=utf-8", searchPage(query.getOrDefault("q", "")).getBytes(StandardCharsets.UTF_8));
        } else if (page.matches()) {
            Video video = video(page.group(2));
            boolean found = video != null && video.owner().equals(page.group(1));
            YoutubeServer.send(ex, found ? 200 : 404, "text/html; charset=utf-8", (found ? videoPage(video) : "<html><body>This page isn't available</body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/media/") && video(path.split("/")[2]) != null) {
            YoutubeServer.send(ex, 200, "video/mp4", YoutubeServer.MP4_BODY);
        } else {
            JsonObject body = "GET".equals(ex.getRequestMethod()) ? answer(path, query.get("access_token"), query.get("fields")) : null;
            int status = body == null ? 404 : body.has("error") ? 400 : 200;
            YoutubeServer.send(ex, status, "application/json; charset=utf-8", (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Video video(String id) {
        return VIDEOS.stream().filter(v -> v.id().equals(id)).findFirst().orElse(null);
    }

    /** Where the replacement serves that stream of the video. */
    public String media(Video video, String name) {
        return getBaseUrl() + "/media/" + video.id() + "/" + name + ".mp4";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The results page: one item per matching video, its id and rank in a data-bt attribute, then its play link. */
    private static String searchPage(String q) {
        StringBuilder html = new StringBuilder("<html><body><div id=\"BrowseResultsContainer\">\n");
        int rank = 0;
        for (Video video : VIDEOS) {
            String title = video.title().toLowerCase(Locale.ROOT);
            if (q.isBlank() || !Arrays.stream(q.toLowerCase(Locale.ROOT).trim().split("\\s+")).allMatch(title::contains)) continue;
            html.append("<div class=\"_401d\" data-bt=\"&#123;&quot;id&quot;:").append(video.id())
                    .append(",&quot;rank&quot;:").append(rank++).append(",&quot;abtest_version&quot;:null&#125;\">")
                    .append("<a data-bt=\"&#123;&quot;ct&quot;:&quot;play_video&quot;&#125;\" href=\"/")
                    .append(video.owner()).append("/videos/").append(video.id()).append("/\" aria-label=\"")
                    .append(escape(video.title())).append("\"></a></div>\n");
        }
        return html.append("</div></body></html>").toString();
    }

    /** The video page: its streams in the player's script, as a DASH manifest or a fallbackUriList. */
    private String videoPage(Video video) {
        StringBuilder script = new StringBuilder();
        if (video.page().equals("dash")) {
            script.append("\"dash_manifest\":\"\\x3CMPD>\\x3CPeriod>\\x3CAdaptationSet>");
            for (String quality : video.qualities()) {
                script.append("\\x3CRepresentation mimeType=\\\"video/mp4\\\" FBQualityClass=\\\"")
                        .append(Integer.parseInt(quality.replace("p", "")) >= 720 ? "hd" : "sd")
                        .append("\\\" FBQualityLabel=\\\"").append(quality).append("\\\">\\x3CBaseURL>")
                        .append(media(video, quality)).append("\\x3C/BaseURL>\\x3C/Representation>");
            }
            script.append("\\x3C/AdaptationSet>\\x3C/Period>\\x3C/MPD>\"");
        } else if (video.page().equals("fallback")) {
            script.append("fallbackUriList:{\"sd\":\"").append(media(video, "sd")).append("\",\"hd\":\"")
                    .append(media(video, "hd")).append("\"}");
        }
        return "<html><head><title>" + escape(video.title()) + "</title></head><body><div id=\"player\"></div>"
                + "<script>new VideoPlayer({videoID:\"" + video.id() + "\"," + script + "});</script></body></html>";
    }
}
