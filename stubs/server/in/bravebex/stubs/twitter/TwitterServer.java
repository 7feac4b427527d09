package in.bravebex.stubs.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.bravebex.stubs.Loopback;
import in.bravebex.stubs.youtube.YoutubeServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Twitter's API (a sign-in service), for tests and runs: the OAuth 1.0a PIN flow and
 * posting a status, as TwitterApiHandler calls them. A small HTTP server on 127.0.0.1 (free port)
 * for one app, whose consumer key and secret it is given. Every call's HMAC-SHA1 signature is
 * checked (401 when it is wrong):
 * <ul>
 * <li>{@code POST oauth/request_token}: a new request token.</li>
 * <li>{@code GET oauth/authorize?oauth_token=}: the page the user signs in on; it shows the PIN
 * (the verifier) for that request token.</li>
 * <li>{@code POST oauth/access_token} with {@code oauth_token} and {@code oauth_verifier}: an access
 * token and its secret. The handler keeps no request-token secret, so this step is signed with an
 * empty token secret.</li>
 * <li>{@code POST 1.1/statuses/update.json?status=}: the tweet as JSON; an empty, over-long or
 * repeated status is refused as Twitter refuses it.</li>
 * </ul>
 */
public final class TwitterServer {
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final String consumerKey;
    private final String consumerSecret;
    /** Request token to its verifier; access token to its secret; the posted statuses. */
    private final Map<String, String> verifiers = new HashMap<>();
    private final Map<String, String> accessSecrets = new HashMap<>();
    private final JsonArray tweets = new JsonArray();
    private final HttpServer server;

    public TwitterServer(String consumerKey, String consumerSecret) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        server = Loopback.serve("twitter-server", this::serve);
    }

    /** {@code http://127.0.0.1:<port>}, without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        Loopback.stop(server);
    }

    /** The posted tweets, oldest first. */
    public synchronized JsonArray tweets() {
        return tweets.deepCopy();
    }

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
        Map<String, String> query = YoutubeServer.firstValues(ex.getRequestURI().getRawQuery());
        int status = 200;
        String body, type = "application/x-www-form-urlencoded";
        if (path.equals("oauth/authorize") && ex.getRequestMethod().equals("GET")) {
            String verifier = verifiers.get(query.get("oauth_token"));
            type = "text/html; charset=utf-8";
            if (verifier == null) {
                status = 404;
                body = "<html><body>This page is no longer valid.</body></html>";
            } else {
                body = "<html><body><p>Enter this PIN in the app:</p><code id=\"oauth_pin\">" + verifier + "</code></body></html>";
            }
        } else if (!ex.getRequestMethod().equals("POST")) {
            status = 405;
            body = "";
        } else {
            Map<String, String> oauth = oauthParams(ex.getRequestHeaders().getFirst("Authorization"));
            String token = oauth.get("oauth_token");
            String tokenSecret = path.equals("1.1/statuses/update.json") ? accessSecrets.get(token) : "";
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + path;
            if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || tokenSecret == null
                    || !signature(ex.getRequestMethod(), url, oauth, query, tokenSecret).equals(oauth.get("oauth_signature"))) {
                status = 401;
                body = error(32, "Could not authenticate you.");
                type = "application/json";
            } else if (path.equals("oauth/request_token")) {
                String requestToken = secret();
                verifiers.put(requestToken, String.valueOf(1_000_000 + (requestToken.hashCode() & 0x7fffffff) % 9_000_000));
                body = "oauth_token=" + requestToken + "&oauth_token_secret=" + secret() + "&oauth_callback_confirmed=true";
            } else if (path.equals("oauth/access_token")) {
                String verifier = verifiers.get(token);
                if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
                    status = 401;
                    body = "Invalid request token or verifier.";
                } else {
                    verifiers.remove(token);
                    String accessToken = secret(), secret = secret();
                    accessSecrets.put(accessToken, secret);
                    body = "oauth_token=" + accessToken + "&oauth_token_secret=" + secret + "&user_id=" + Math.abs(accessToken.hashCode())
                            + "&screen_name=vr_viewer";
                }
            } else if (path.equals("1.1/statuses/update.json")) {
                type = "application/json";
                String text = query.getOrDefault("status", "");
                boolean repeated = false;
                for (int i = 0; i < tweets.size(); i++) repeated |= tweets.get(i).getAsJsonObject().get("text").getAsString().equals(text);
                if (text.isEmpty() || text.codePointCount(0, text.length()) > 280 || repeated) {
                    status = 403;
                    body = repeated ? error(187, "Status is a duplicate.") : error(186, "Status is empty or over 280 characters.");
                } else {
                    JsonObject tweet = new JsonObject();
                    tweet.addProperty("id_str", String.valueOf(1_000 + tweets.size()));
                    tweet.addProperty("text", text);
                    tweet.addProperty("access_token", token);
                    tweets.add(tweet);
                    body = tweet.toString();
                }
            } else {
                status = 404;
                body = error(34, "Sorry, that page does not exist.");
                type = "application/json";
            }
        }
        YoutubeServer.send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
        ex.close();
    }

    /** The OAuth 1.0a signature: HMAC-SHA1 over method, URL and the sorted parameters, keyed by both secrets. */
    private String signature(String method, String url, Map<String, String> oauth, Map<String, String> query, String tokenSecret) {
        TreeMap<String, String> params = new TreeMap<>(query);
        params.putAll(oauth);
        params.remove("oauth_signature");
        StringBuilder joined = new StringBuilder();
        params.forEach((k, v) -> joined.append(joined.length() == 0 ? "" : "&").append(encode(k)).append('=').append(encode(v)));
        String base = method + "&" + encode(url) + "&" + encode(joined.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> oauthParams(String header) {
        Map<String, String> params = new HashMap<>();
        if (header == null || !header.startsWith("OAuth ")) return params;
        Matcher m = HEADER_PARAM.matcher(header);
        while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        return params;
    }

    /** RFC 3986 percent-encoding, as OAuth signs. */
    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String secret() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String error(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(e);
        JsonObject o = new JsonObject();
        o.add("errors", errors);
        return o.toString();
    }
}
