package in.bravebex.stubs.facebook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Replacement for Facebook's side of sign-in: the accounts and access tokens that its login dialog
 * grants, and the Graph API calls made with them ({@code bravebex.facebookGraphUrl}).
 * <p>
 * A small HTTP server on 127.0.0.1 (free port), its store in memory. {@link #login} is what the
 * login dialog's server does when a user signs in: the account of that name (made on first use)
 * gets a new access token for the permissions asked for. The Graph API answers from the store for
 * the token given as {@code access_token}:
 * <ul>
 * <li>{@code GET me}: {@code {id, name}}.</li>
 * <li>{@code GET me/permissions}: {@code {data: [{permission, status: "granted"}]}}.</li>
 * </ul>
 * An unknown token gives 400 with Graph's {@code OAuthException} error (code 190).
 */
public final class FacebookGraph {
    private final Map<String, JsonObject> accountsByName = new LinkedHashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** {@code http://127.0.0.1:<port>}, the Graph API's base URL. */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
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

    private synchronized JsonObject answer(String path, String token) {
        JsonObject grant = token == null ? null : tokens.get(token);
        JsonObject o = new JsonObject();
        if (grant == null) {
            JsonObject error = new JsonObject();
            error.addProperty("message", "Invalid OAuth access token.");
            error.addProperty("type", "OAuthException");
            error.addProperty("code", 190);
            o.add("error", error);
        } else if (path.equals("/me")) {
            o = grant.getAsJsonObject("account").deepCopy();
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
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) query.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        JsonObject body = "GET".equals(ex.getRequestMethod()) ? answer(path, query.get("access_token")) : null;
        int status = body == null ? 404 : body.has("error") ? 400 : 200;
        byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
