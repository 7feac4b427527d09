package in.bravebex.stubs.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.bravebex.stubs.Loopback;
import in.bravebex.stubs.facebook.FacebookGraph;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Replacement for the app's social backend (the REST API behind {@code Constants.rootUrl} /
 * {@code SocialConstants.getRootUrl()}), for tests and runs.
 * <p>
 * A small HTTP server on 127.0.0.1 (free port). Its store lives in memory and is filled by the
 * requests (users, keys and session tokens, comments, stop-watches, reactions, bookmarks, feedback,
 * abuse reports) plus a seed of YouTube resources ({@code youtube:<id>}); every answer is computed
 * from the request and the store. It serves the calls of BravebexAuthHandler,
 * AuthenticationApiHandler, BookmarksApiHandler, RecommendationApiHandler and the
 * SocialApiHandler subhandlers for comments, reactions, resources, stop-watches, feedback, dive
 * and feed, with the JSON shapes their parsers read:
 * <ul>
 * <li>{@code POST register/bravebex}, {@code POST auth/bravebex {credentials}}: {@code {session_token, profile}}.</li>
 * <li>{@code POST auth/facebook {access_token}}: the Facebook account that the token belongs to (asked of
 * {@link FacebookGraph}) signs in, its user made on first sign-in: {@code {session_token, profile}}.</li>
 * <li>{@code GET|PUT users/{id|me}}, {@code POST users/me/providers {name, token}},
 * {@code GET users/me/referral-link} ({@code {url}} that names the caller).</li>
 * <li>{@code GET users} (public profiles, each with its {@code followers}), {@code GET users/{id|me}/friends}
 * (mutual followers), {@code POST|DELETE users/{id}/follow} (204).</li>
 * <li>{@code GET resources}, {@code GET resources/{id}/comments}, {@code GET resources/{id}/comments/timeline},
 * {@code POST resources/{id}/{comments|stop-watch|...}}, {@code GET resources/{id}/summary},
 * {@code POST|DELETE resources/{id}/type/{type}}, {@code POST resources/{id}/abuse},
 * {@code GET resources/reacted-by/{userId}}, {@code GET reactions}.</li>
 * <li>{@code HEAD|POST|DELETE|GET bookmarks?type=resource&id=}, {@code GET stop-watches},
 * {@code POST feedbacks/application}, {@code GET recommendations}, {@code GET dive}, {@code GET feed}.</li>
 * </ul>
 * Collections take {@code filter} ({@code field:value}, {@code field:$in:a|b}, {@code field:$ne:v},
 * {@code field:$regex:v}, comma-joined, {@code $me} = caller), {@code sort} ({@code -a,b}), {@code fields}
 * (top-level projection, {@code _id} always kept), {@code q}, {@code page} (from 1) / {@code per_page} and
 * {@code skip} / {@code limit}; without {@code per_page} or {@code limit} a list is not paged. Lists carry
 * {@code X-Total-Count}; every answer carries {@code X-Current-Time} ("seconds.millis"). Times are
 * {@code created_ts} (seconds) and {@code created} (ISO-8601 UTC). A Bearer token that is unknown
 * gives 401 everywhere; a missing one gives 401 where a user is required.
 */
public final class SocialServer {
    private static final String[] EMOTIONS = {"lol", "wow", "love", "scary", "cute", "win", "wtf", "trending"};
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> userByKey = new HashMap<>();
    private final Map<String, String> userByToken = new HashMap<>();
    private final Map<String, JsonObject> resources = new LinkedHashMap<>();
    /** Sent resources: comments (type "comment"), stop-watches and any other type posted to a resource. */
    private final List<JsonObject> posts = new ArrayList<>();
    private final List<JsonObject> reactions = new ArrayList<>();
    private final List<JsonObject> bookmarks = new ArrayList<>();
    private final List<JsonObject> feedbacks = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long sequence;
    private HttpServer server;
    /** Pulse routes: sources, decks, inbox, readability, uploads and the news pages with their feeds. */
    public final PulseRoutes pulse = new PulseRoutes(this);
    private FacebookGraph facebook;

    public SocialServer() {
        long day = 86_400_000L, now = System.currentTimeMillis();
        seed("hrAsylum360", "Abandoned Asylum 360 VR Horror", "Walk the empty wards at night.", 312, 120400, 40, false, now - 9 * day, "360", "horror", "vr");
        seed("hrCellar360", "The Cellar - 360 Horror Short", "Something waits below the stairs.", 245, 88100, 30, false, now - 7 * day, "360", "horror", "short");
        seed("hrAtticCat1", "Cat in the Attic (360 Horror)", "Who is scratching upstairs?", 198, 230050, 35, false, now - 5 * day, "360", "horror", "cat");
        seed("hrNightShft", "Night Shift Jumpscare", "Uncut security-desk horror, not for kids.", 1320, 15500, 10, true, now - 4 * day, "horror");
        seed("catCafe360x", "Cat Cafe Tour 360", "Sit among the cats of a Tokyo cafe.", 367, 510200, 50, false, now - 3 * day, "360", "cat", "cafe");
        seed("ntLakeSunrs", "Mountain Lake Sunrise 360", "Calm water at dawn.", 1805, 99000, 20, false, now - day, "360", "nature", "relax");
    }

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = Loopback.serve("social-server", this::serve);
    }

    /** {@code http://127.0.0.1:<port>}, without a trailing slash, as {@code Constants.rootUrl} takes it. */
    public synchronized String getBaseUrl() {
        if (server == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server == null) return;
        Loopback.stop(server);
        server = null;
    }

    /** The Facebook Graph that access tokens are checked with (sign-in and linking with Facebook). */
    public synchronized void setFacebook(FacebookGraph facebook) {
        this.facebook = facebook;
    }

    /** The stream scripts served at {@code GET dynamicscripts}, by source id: each a list of {@code {name, script}} commands. */
    private final Map<String, JsonArray> scripts = new LinkedHashMap<>();

    public void setScript(String id, JsonArray commands) {
        synchronized (users) {
            scripts.put(id, commands);
        }
    }

    /** {@code [{id, commands: [{name, script}]}]}, as RemoteVideoAccessorsAlgorithmLoader reads it. */
    private Reply dynamicScripts() {
        JsonArray all = new JsonArray();
        scripts.forEach((id, commands) -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.add("commands", commands.deepCopy());
            all.add(o);
        });
        return new Reply(200, all);
    }

    /** A copy of the store, for tests that check what the app sent (users, posts, reactions, bookmarks, feedbacks, reports). */
    public JsonObject snapshot() {
        synchronized (users) {
            JsonObject o = new JsonObject();
            JsonArray u = new JsonArray();
            users.values().forEach(x -> u.add(x.deepCopy()));
            o.add("users", u);
            o.add("resources", array(new ArrayList<>(resources.values())));
            o.add("posts", array(posts));
            o.add("reactions", array(reactions));
            o.add("bookmarks", array(bookmarks));
            o.add("feedbacks", array(feedbacks));
            o.add("reports", array(reports));
            return o;
        }
    }

    // ---- HTTP ----

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static final class Reply {
        final int status;
        final JsonElement body;
        Integer total;
        /** Pulse routes: extra answer headers, and a text body (with its type) in place of JSON. */
        final Map<String, String> headers = new HashMap<>();
        String text, type;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    static final class Req {
        String method;
        List<String> path = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        JsonObject body;
        JsonArray array;
        Headers headers;
        String token;
        String me;
        boolean noAdult;

        String q(String name) {
            return query.get(name);
        }

        int intQ(String name, int fallback) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) return fallback;
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                throw new HttpError(400, "invalid-parameter", name + " must be an integer");
            }
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = parse(ex);
            reply = pulse.unlocked(r); // pages and readability read no store; readability fetches pages
            if (reply == null) synchronized (users) {
                reply = route(r);
            }
        } catch (HttpError e) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("code", e.code);
            o.addProperty("message", e.getMessage());
            reply = new Reply(e.status, o);
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            o.addProperty("message", String.valueOf(e));
            reply = new Reply(e instanceof java.util.regex.PatternSyntaxException ? 400 : 500, o);
        }
        byte[] bytes = reply.text != null ? reply.text.getBytes(StandardCharsets.UTF_8)
                : reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", reply.type != null ? reply.type : "application/json; charset=utf-8");
        reply.headers.forEach(h::set);
        long now = System.currentTimeMillis();
        h.set("X-Current-Time", String.format(Locale.ROOT, "%d.%03d", now / 1000, now % 1000));
        if (reply.total != null) h.set("X-Total-Count", String.valueOf(reply.total));
        boolean noBody = "HEAD".equals(ex.getRequestMethod()) || bytes.length == 0;
        ex.sendResponseHeaders(reply.status, noBody ? -1 : bytes.length);
        if (!noBody) try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        for (String s : ex.getRequestURI().getRawPath().split("/"))
            if (!s.isEmpty()) r.path.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            r.query.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!text.isEmpty()) {
            JsonElement e;
            try {
                e = JsonParser.parseString(text);
            } catch (RuntimeException bad) {
                throw new HttpError(400, "invalid-body", "body is not JSON");
            }
            if (!e.isJsonNull()) {
                if (e.isJsonArray()) r.array = e.getAsJsonArray();
                else if (!e.isJsonObject()) throw new HttpError(400, "invalid-body", "body must be a JSON object");
                else r.body = e.getAsJsonObject();
            }
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) r.token = auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        r.headers = ex.getRequestHeaders();
        r.noAdult = "1".equals(ex.getRequestHeaders().getFirst("X-No-Adult"));
        return r;
    }

    // ---- routing ----

    private Reply route(Req r) {
        List<String> p = r.path;
        int n = p.size();
        String m = r.method, head = n > 0 ? p.get(0) : "";
        if (head.equals("register") || head.equals("auth")) {
            if (m.equals("POST") && n == 2 && p.get(1).equals("bravebex"))
                return head.equals("register") ? register() : login(r);
            if (m.equals("POST") && n == 2 && head.equals("auth") && p.get(1).equals("facebook")) return facebookLogin(r);
        } else {
            if (r.token != null) {
                r.me = userByToken.get(r.token);
                if (r.me == null) throw new HttpError(401, "auth/invalid-token", "Unknown or expired token");
            }
            switch (head) {
                case "users": return users(r);
                case "resources": return resourcesRoute(r);
                case "reactions":
                    if (m.equals("GET") && n == 1) {
                        List<JsonObject> views = new ArrayList<>();
                        for (JsonObject x : reactions) views.add(recordView(x));
                        return list(views, r, "-created", true);
                    }
                    break;
                case "bookmarks": if (n == 1) return bookmarks(r); break;
                case "stop-watches": if (m.equals("GET") && n == 1) return stopWatches(r); break;
                case "feedbacks": if (m.equals("POST") && n == 2 && p.get(1).equals("application")) return feedback(r); break;
                case "recommendations": if (m.equals("GET") && n == 1) return recommendations(r); break;
                case "dive": if (m.equals("GET") && n == 1) return list(resourceViews(r), r, "-score", true); break;
                case "feed": if (m.equals("GET") && n == 1) return list(resourceViews(r), r, "-created", true); break;
                case "sources": case "decks": case "inbox": case "uploads": return pulse.route(r);
                case "dynamicscripts": if (m.equals("GET") && n == 1) return dynamicScripts(); break;
                default: break;
            }
        }
        throw new HttpError(404, "not-found", "No endpoint " + m + " /" + String.join("/", p));
    }

    private Reply resourcesRoute(Req r) {
        List<String> p = r.path;
        int n = p.size();
        String m = r.method;
        if (n == 1 && m.equals("GET")) return list(resourceViews(r), r, "-created", true);
        String id = n > 1 ? p.get(1) : "";
        if (n == 3 && m.equals("GET") && id.equals("reacted-by")) return reactedBy(r, p.get(2));
        if (n == 3 && m.equals("GET") && p.get(2).equals("summary")) return list(summary(id, r.me), r, null, true);
        if (n == 3 && m.equals("GET") && p.get(2).equals("comments")) {
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject x : posts) if (id.equals(str(x, "resource")) && "comment".equals(str(x, "type"))) views.add(recordView(x));
            return list(views, r, "-created", true);
        }
        if (n == 4 && m.equals("GET") && p.get(2).equals("comments") && p.get(3).equals("timeline")) return timeline(r, id);
        if (n == 4 && (m.equals("POST") || m.equals("DELETE")) && p.get(2).equals("type")) return react(r, id, p.get(3));
        if (n == 3 && m.equals("POST") && p.get(2).equals("abuse")) {
            JsonObject report = record("abuse", id, requireUser(r), r.body == null ? new JsonObject() : r.body);
            reports.add(report);
            return success(report);
        }
        if (n == 3 && m.equals("POST") && !p.get(2).equals("share")) return send(r, id, p.get(2));
        throw new HttpError(404, "not-found", "No endpoint " + m + " /" + String.join("/", p));
    }

    // ---- users ----

    private Reply register() {
        String key = secret();
        String id = newUser("guest" + (users.size() + 1), "Guest", String.valueOf(users.size() + 1), provider("bravebex", key, null));
        userByKey.put(key, id);
        return session(id);
    }

    /** A Facebook token signs in the user linked to its account, or a new user named after it. */
    private Reply facebookLogin(Req r) {
        String token = r.body == null ? null : str(r.body, "access_token");
        JsonObject account = facebookAccount(token);
        String fbId = str(account, "id");
        for (JsonObject u : users.values())
            for (JsonElement e : u.getAsJsonArray("providers"))
                if ("facebook".equals(str(e.getAsJsonObject(), "name")) && fbId.equals(str(e.getAsJsonObject(), "id"))) {
                    e.getAsJsonObject().getAsJsonObject("facebookToken").addProperty("value", token);
                    return session(str(u, "_id"));
                }
        String name = str(account, "name");
        int space = name.indexOf(' ');
        return session(newUser(name.replace(" ", "").toLowerCase(Locale.ROOT) + (users.size() + 1),
                space < 0 ? name : name.substring(0, space), space < 0 ? "" : name.substring(space + 1),
                provider("facebook", fbId, token)));
    }

    private JsonObject facebookAccount(String token) {
        JsonObject account = facebook == null || token == null ? null : facebook.me(token);
        if (account == null) throw new HttpError(401, "auth/invalid-facebook-token", "Facebook does not know the token");
        return account;
    }

    private String newUser(String username, String firstName, String lastName, JsonObject provider) {
        String id = newId();
        JsonObject u = new JsonObject();
        u.addProperty("_id", id);
        u.addProperty("username", username);
        u.addProperty("firstName", firstName);
        u.addProperty("lastName", lastName);
        u.addProperty("title", "");
        u.addProperty("connectionCount", 0);
        u.addProperty("referralsCount", 0);
        u.add("achievements", new JsonObject());
        u.add("followers", new JsonArray());
        JsonArray providers = new JsonArray();
        providers.add(provider);
        u.add("providers", providers);
        stamp(u);
        users.put(id, u);
        return id;
    }

    private Reply login(Req r) {
        String key = r.body == null ? null : str(r.body, "credentials");
        if (key == null || key.isEmpty()) throw new HttpError(400, "auth/missing-credentials", "credentials are required");
        String id = userByKey.get(key);
        if (id == null) throw new HttpError(400, "auth/unknown-credentials", "Unknown credentials");
        return session(id);
    }

    private Reply session(String userId) {
        String token = secret();
        userByToken.put(token, userId);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("session_token", token);
        o.add("profile", profile(users.get(userId), true));
        return new Reply(200, o);
    }

    private Reply users(Req r) {
        List<String> p = r.path;
        int n = p.size();
        if (n == 2 && r.method.equals("GET")) {
            JsonObject u = p.get(1).equals("me") ? users.get(requireUser(r)) : users.get(p.get(1));
            if (u == null) throw new HttpError(404, "users/not-found", "No user " + p.get(1));
            return new Reply(200, project(profile(u, str(u, "_id").equals(r.me)), r.q("fields")));
        }
        if (n == 2 && r.method.equals("PUT")) return updateUser(r, p.get(1));
        if (n == 1 && r.method.equals("GET")) return list(publicProfiles(null), r, null, true);
        if (n == 3 && r.method.equals("GET") && p.get(2).equals("friends"))
            return list(publicProfiles(p.get(1).equals("me") ? requireUser(r) : p.get(1)), r, null, true);
        if (n == 3 && (r.method.equals("POST") || r.method.equals("DELETE")) && p.get(2).equals("follow")) return follow(r, p.get(1));
        if (n == 3 && r.method.equals("POST") && p.get(1).equals("me") && p.get(2).equals("providers")) return addProvider(r);
        if (n == 3 && r.method.equals("GET") && p.get(1).equals("me") && p.get(2).equals("referral-link")) {
            JsonObject o = new JsonObject();
            o.addProperty("url", getBaseUrl() + "/join?referrer=" + requireUser(r));
            return new Reply(200, o);
        }
        if (n == 3 && p.get(1).equals("me") && (p.get(2).equals("decks") || p.get(2).equals("onboarding_decks"))) return pulse.route(r);
        throw new HttpError(404, "not-found", "No endpoint " + r.method + " /" + String.join("/", p));
    }

    /** Every user's public profile, or only the friends of friendsOf: the users who follow it and whom it follows. */
    private List<JsonObject> publicProfiles(String friendsOf) {
        JsonObject of = friendsOf == null ? null : users.get(friendsOf);
        if (friendsOf != null && of == null) throw new HttpError(404, "users/not-found", "No user " + friendsOf);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject u : users.values())
            if (of == null || of.getAsJsonArray("followers").contains(u.get("_id")) && u.getAsJsonArray("followers").contains(of.get("_id")))
                out.add(profile(u, false));
        return out;
    }

    private Reply follow(Req r, String id) {
        String me = requireUser(r);
        JsonObject u = users.get(id);
        if (u == null) throw new HttpError(404, "users/not-found", "No user " + id);
        if (id.equals(me)) throw new HttpError(400, "users/follow-self", "A user can't follow themself");
        JsonArray followers = u.getAsJsonArray("followers");
        followers.remove(new JsonPrimitive(me));
        if (r.method.equals("POST")) followers.add(me);
        return new Reply(204, null);
    }

    private Reply updateUser(Req r, String id) {
        String me = requireUser(r);
        if (!id.equals("me") && !id.equals(me)) throw new HttpError(403, "users/forbidden", "Only the own profile can be changed");
        JsonObject u = users.get(me), b = r.body == null ? new JsonObject() : r.body;
        String username = str(b, "username");
        if (username != null) {
            if (username.trim().isEmpty()) throw new HttpError(400, "users/invalid-username", "username is empty");
            for (JsonObject other : users.values())
                if (other != u && username.equalsIgnoreCase(str(other, "username")))
                    throw new HttpError(409, "users/username-taken", "username is taken");
            u.addProperty("username", username.trim());
        }
        for (String[] f : new String[][]{{"firstname", "firstName"}, {"firstName", "firstName"}, {"lastname", "lastName"}, {"lastName", "lastName"}, {"title", "title"}})
            if (str(b, f[0]) != null) u.addProperty(f[1], str(b, f[0]));
        return success(profile(u, true));
    }

    private Reply addProvider(Req r) {
        JsonObject u = users.get(requireUser(r));
        String name = r.body == null ? null : str(r.body, "name"), token = r.body == null ? null : str(r.body, "token");
        if (name == null || name.isEmpty() || token == null || token.isEmpty() || name.equals("bravebex"))
            throw new HttpError(400, "providers/invalid", "name (not bravebex) and token are required");
        // A Facebook provider is the account that its token belongs to; others are known by the token itself.
        String accessToken = null;
        if (name.equals("facebook")) {
            accessToken = token;
            token = str(facebookAccount(token), "id");
        }
        for (JsonObject other : users.values())
            for (JsonElement e : other.getAsJsonArray("providers"))
                if (other != u && name.equals(str(e.getAsJsonObject(), "name")) && token.equals(str(e.getAsJsonObject(), "id")))
                    throw new HttpError(403, "providers/account-used-by-another-user", "The account is linked to another user");
        JsonArray providers = u.getAsJsonArray("providers");
        for (JsonElement e : providers)
            if (name.equals(str(e.getAsJsonObject(), "name"))) {
                if (token.equals(str(e.getAsJsonObject(), "id"))) return completion("providers/already-linked");
                throw new HttpError(403, "providers/another-account-already-linked", "Another " + name + " account is linked");
            }
        providers.add(provider(name, token, accessToken));
        return completion("providers/linked");
    }

    private static JsonObject provider(String name, String id, String accessToken) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("id", id);
        if (name.equals("facebook")) {
            JsonObject t = new JsonObject();
            t.addProperty("value", accessToken);
            o.add("facebookToken", t);
        }
        return o;
    }

    /** Profile as AuthParser/SocialSubhandler read it; providers only on the own profile. */
    private static JsonObject profile(JsonObject u, boolean own) {
        JsonObject o = u.deepCopy();
        if (!own) o.remove("providers");
        return o;
    }

    JsonObject userRef(String userId) {
        JsonObject u = userId == null ? null : users.get(userId);
        if (u == null) return null;
        JsonObject o = new JsonObject();
        for (String f : new String[]{"_id", "username", "firstName", "lastName"}) o.add(f, u.get(f));
        o.add("badges", new JsonArray());
        return o;
    }

    // ---- comments, stop-watches and other sent resources ----

    private Reply send(Req r, String resourceId, String type) {
        boolean stopWatch = type.equals("stop-watch");
        String me = stopWatch ? r.me : requireUser(r);
        JsonObject payload = r.body == null ? new JsonObject() : r.body;
        if (type.equals("comments") && isBlank(str(payload, "message")) && isBlank(str(payload, "emoji")))
            throw new HttpError(400, "comments/empty", "a comment needs a message or an emoji");
        if (stopWatch && !payload.has("viewtime")) throw new HttpError(400, "stop-watch/invalid", "viewtime is required");
        JsonObject res = upsertResource(resourceId, payload);
        JsonObject post = record(type.equals("comments") ? "comment" : type, resourceId, me, payload);
        if (stopWatch) {
            post.addProperty("targetId", resourceId);
            if (isBlank(str(payload, "title"))) payload.addProperty("title", str(res, "title"));
        }
        posts.add(post);
        return success(post);
    }

    private Reply timeline(Req r, String resourceId) {
        int interval = r.intQ("interval", 500);
        if (interval <= 0) interval = 500;
        List<JsonObject> comments = new ArrayList<>();
        for (JsonObject x : posts)
            if (resourceId.equals(str(x, "resource")) && "comment".equals(str(x, "type")) && matches(recordView(x), r.q("filter"), r.me))
                comments.add(recordView(x));
        comments.sort(Comparator.comparingLong(c -> num(c.getAsJsonObject("payload"), "position")));
        TreeMap<Long, JsonArray> byIndex = new TreeMap<>();
        for (JsonObject c : comments) {
            long position = Math.max(0, num(c.getAsJsonObject("payload"), "position"));
            // The player shows interval position / interval (whole-number division), so a comment is filed there.
            byIndex.computeIfAbsent(position / interval, k -> new JsonArray()).add(project(c, r.q("fields")));
        }
        List<JsonObject> intervals = new ArrayList<>();
        byIndex.forEach((index, items) -> {
            JsonObject o = new JsonObject();
            o.addProperty("index", index);
            o.addProperty("count", items.size());
            o.add("items", items);
            intervals.add(o);
        });
        Reply reply = list(intervals, r, null, false);
        reply.total = comments.size(); // the player reads X-Total-Count as the number of comments
        return reply;
    }

    private Reply stopWatches(Req r) {
        String me = requireUser(r);
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject x : posts) if ("stop-watch".equals(str(x, "type")) && me.equals(str(x, "userId"))) views.add(recordView(x));
        return list(views, r, "-created", true);
    }

    private Reply feedback(Req r) {
        JsonObject b = r.body == null ? new JsonObject() : r.body;
        JsonElement rating = b.get("rating");
        if (rating != null && !(rating.isJsonPrimitive() && rating.getAsJsonPrimitive().isNumber() && rating.getAsDouble() >= 0))
            throw new HttpError(400, "feedbacks/invalid-rating", "rating must be a number >= 0");
        if (rating == null && isBlank(str(b, "message"))) throw new HttpError(400, "feedbacks/empty", "rating or message is required");
        JsonObject f = record("application", null, r.me, b);
        feedbacks.add(f);
        return success(f);
    }

    // ---- reactions ----

    private Reply react(Req r, String resourceId, String type) {
        String me = requireUser(r);
        boolean found = reactions.removeIf(x -> r.method.equals("DELETE") && me.equals(str(x, "userId"))
                && resourceId.equals(str(x, "resource")) && type.equals(str(x, "type")));
        if (r.method.equals("DELETE")) {
            if (!found) throw new HttpError(404, "reactions/not-found", "No " + type + " reaction on " + resourceId);
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            return new Reply(200, o);
        }
        for (JsonObject x : reactions)
            if (me.equals(str(x, "userId")) && resourceId.equals(str(x, "resource")) && type.equals(str(x, "type")))
                return success(x);
        JsonObject payload = r.body == null ? new JsonObject() : r.body;
        payload.addProperty("uid", resourceId);
        upsertResource(resourceId, payload);
        JsonObject reaction = record(type, resourceId, me, payload);
        reactions.add(reaction);
        return success(reaction);
    }

    private List<JsonObject> summary(String resourceId, String me) {
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (String e : EMOTIONS) counts.put(e, new int[2]);
        for (JsonObject x : reactions)
            if (resourceId.equals(str(x, "resource"))) {
                int[] c = counts.computeIfAbsent(str(x, "type"), k -> new int[2]);
                c[0]++;
                if (str(x, "userId").equals(me)) c[1] = 1;
            }
        List<JsonObject> out = new ArrayList<>();
        counts.forEach((type, c) -> {
            JsonObject o = new JsonObject();
            o.addProperty("type", type);
            o.addProperty("count", c[0]);
            o.addProperty("isUserReacted", c[1] == 1);
            out.add(o);
        });
        return out;
    }

    private Reply reactedBy(Req r, String userId) {
        String uid = userId.equals("me") || userId.equals("$me") ? requireUser(r) : userId;
        if (!users.containsKey(uid)) throw new HttpError(404, "users/not-found", "No user " + userId);
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject x : reactions)
            if (uid.equals(str(x, "userId"))) {
                JsonObject v = resourceView(resources.get(str(x, "resource")), r.me);
                JsonObject reaction = new JsonObject();
                reaction.add("type", x.get("type"));
                reaction.add("user", userRef(uid));
                reaction.add("created", x.get("created"));
                reaction.add("created_ts", x.get("created_ts"));
                v.add("reaction", reaction);
                views.add(v);
            }
        return list(views, r, "-reaction.created", true);
    }

    // ---- bookmarks ----

    private Reply bookmarks(Req r) {
        String me = requireUser(r), id = r.q("id");
        if (!"resource".equals(r.q("type"))) throw new HttpError(400, "bookmarks/invalid-type", "type must be resource");
        if (r.method.equals("GET")) {
            List<JsonObject> views = new ArrayList<>();
            for (JsonObject b : bookmarks)
                if (me.equals(str(b, "userId"))) {
                    JsonObject v = resourceView(resources.get(str(b, "resource")), me);
                    v.add("created", b.get("created"));
                    v.add("created_ts", b.get("created_ts"));
                    views.add(v);
                }
            return list(views, r, "-created", true);
        }
        if (isBlank(id)) throw new HttpError(400, "bookmarks/missing-id", "id is required");
        JsonObject existing = null;
        for (JsonObject b : bookmarks) if (me.equals(str(b, "userId")) && id.equals(str(b, "resource"))) existing = b;
        switch (r.method) {
            case "HEAD":
                return new Reply(existing == null ? 404 : 200, null);
            case "POST":
                if (existing != null) return success(existing);
                JsonObject payload = r.body == null ? new JsonObject() : r.body;
                upsertResource(id, payload);
                JsonObject b = record("bookmark", id, me, payload);
                bookmarks.add(b);
                return success(b);
            case "DELETE":
                if (existing == null) throw new HttpError(404, "bookmarks/not-found", "No bookmark " + id);
                bookmarks.remove(existing);
                JsonObject o = new JsonObject();
                o.addProperty("success", true);
                return new Reply(200, o);
            default:
                throw new HttpError(404, "not-found", "No endpoint " + r.method + " /bookmarks");
        }
    }

    // ---- resources, recommendations ----

    private void seed(String videoId, String title, String description, long seconds, int views, int score,
                      boolean notSafe, long created, String... tags) {
        JsonObject o = new JsonObject();
        String id = "youtube:" + videoId;
        o.addProperty("_id", id);
        o.addProperty("type", "video");
        o.addProperty("title", title);
        o.addProperty("description", description);
        o.addProperty("icon", "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg");
        o.addProperty("url", "http://www.youtube.com/watch?v=" + videoId);
        o.addProperty("author", "YouTube");
        o.addProperty("duration", seconds * 1000);
        o.addProperty("pubDate", created);
        o.addProperty("viewCount", views);
        o.addProperty("score", score);
        o.addProperty("notSafe", notSafe);
        JsonArray metaTags = new JsonArray();
        for (String t : tags) metaTags.add(t);
        o.add("metaTags", metaTags);
        o.addProperty("created_ts", created / 1000);
        o.addProperty("created", ISO.format(Instant.ofEpochMilli(created)));
        resources.put(id, o);
    }

    /** A resource the app names for the first time is recorded from the payload it sends. */
    JsonObject upsertResource(String id, JsonObject payload) {
        JsonObject res = resources.get(id);
        if (res != null) return res;
        res = new JsonObject();
        res.addProperty("_id", id);
        res.addProperty("type", id.startsWith("article:") ? "text" : "video");
        res.addProperty("title", isBlank(str(payload, "title")) ? id : str(payload, "title"));
        res.addProperty("description", strOr(payload, "description", ""));
        res.addProperty("icon", strOr(payload, "icon", ""));
        res.addProperty("url", strOr(payload, "url", id.startsWith("youtube:") ? "http://www.youtube.com/watch?v=" + id.substring(8) : ""));
        res.addProperty("author", strOr(payload, "author", ""));
        res.addProperty("duration", num(payload, "duration"));
        res.addProperty("pubDate", 0);
        res.addProperty("viewCount", 0);
        res.addProperty("score", 0);
        res.addProperty("notSafe", false);
        JsonElement tags = payload.get("metaTags");
        res.add("metaTags", tags != null && tags.isJsonArray() ? tags.deepCopy() : new JsonArray());
        stamp(res);
        resources.put(id, res);
        return res;
    }

    private List<JsonObject> resourceViews(Req r) {
        boolean includeNotSafe = !r.noAdult || "true".equals(r.q("includeNotSafe"));
        String wanted = r.q("reactions");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject res : resources.values()) {
            if (!includeNotSafe && res.get("notSafe").getAsBoolean()) continue;
            JsonObject v = resourceView(res, r.me);
            if (!isBlank(wanted)) {
                boolean any = false;
                for (String t : wanted.split(",")) any |= num(v.getAsJsonObject("count"), t.trim()) > 0;
                if (!any) continue;
            }
            out.add(v);
        }
        return out;
    }

    /** A resource with its social counters computed from the store, as ResourceModelParser and BookmarksApiHandler read it. */
    private JsonObject resourceView(JsonObject res, String me) {
        JsonObject v = res.deepCopy();
        String id = str(res, "_id");
        int comments = 0, views = 0, reactionCount = 0, bookmarkCount = 0;
        JsonObject last = null;
        for (JsonObject x : posts) {
            if (!id.equals(str(x, "resource"))) continue;
            if ("comment".equals(str(x, "type"))) {
                comments++;
                last = x;
            } else if ("stop-watch".equals(str(x, "type"))) views++;
        }
        JsonObject count = new JsonObject();
        for (String e : EMOTIONS) count.addProperty(e, 0);
        String myReaction = "";
        for (JsonObject x : reactions)
            if (id.equals(str(x, "resource"))) {
                reactionCount++;
                count.addProperty(str(x, "type"), num(count, str(x, "type")) + 1);
                if (str(x, "userId").equals(me)) myReaction = str(x, "type");
            }
        boolean mine = false;
        for (JsonObject b : bookmarks)
            if (id.equals(str(b, "resource"))) {
                bookmarkCount++;
                mine |= str(b, "userId").equals(me);
            }
        v.addProperty("commentCount", comments);
        v.addProperty("viewCount", num(res, "viewCount") + views);
        v.addProperty("reactionCount", reactionCount);
        v.addProperty("bookmarkCount", bookmarkCount);
        v.addProperty("score", num(res, "score") + reactionCount + 2L * comments + bookmarkCount + views);
        v.add("count", count);
        v.addProperty("myReaction", myReaction);
        v.addProperty("isBookmarkedByMe", mine);
        v.add("connections", new JsonArray());
        v.addProperty("totalConnectionCount", 0);
        if (last != null) v.add("lastComment", recordView(last));
        return v;
    }

    private Reply recommendations(Req r) {
        if (r.q("type") != null && !r.q("type").equals("resources")) throw new HttpError(400, "recommendations/invalid-type", "type must be resources");
        int number = r.intQ("number", 10);
        if (number <= 0) number = 10;
        String current = r.q("currentResourceId");
        Set<String> tags = new HashSet<>();
        JsonObject cur = current == null ? null : resources.get(current);
        if (cur != null) cur.getAsJsonArray("metaTags").forEach(t -> tags.add(t.getAsString()));
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject v : resourceViews(r)) {
            if (str(v, "_id").equals(current)) continue;
            int shared = 0;
            for (JsonElement t : v.getAsJsonArray("metaTags")) if (tags.contains(t.getAsString())) shared++;
            v.addProperty("score", num(v, "score") + 100L * shared);
            candidates.add(v);
        }
        r.query.put("per_page", String.valueOf(number));
        r.query.remove("page");
        return list(candidates, r, "-score", true);
    }

    // ---- records and lists ----

    private JsonObject record(String type, String resourceId, String userId, JsonObject payload) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", newId());
        o.addProperty("type", type);
        if (resourceId != null) o.addProperty("resource", resourceId);
        if (userId != null) o.addProperty("userId", userId);
        o.add("payload", payload);
        stamp(o);
        return o;
    }

    /** A stored record as the app reads it: the user object in place of the user id. */
    private JsonObject recordView(JsonObject x) {
        JsonObject v = x.deepCopy();
        v.remove("userId");
        JsonObject user = userRef(str(x, "userId"));
        if (user != null) v.add("user", user);
        return v;
    }

    private static Reply success(JsonObject created) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("result", "success");
        o.add("_id", created.get("_id"));
        return new Reply(200, o);
    }

    private static Reply completion(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("code", code);
        return new Reply(200, o);
    }

    Reply list(List<JsonObject> items, Req r, String defaultSort, boolean filter) {
        List<JsonObject> l = new ArrayList<>();
        String q = r.q("q") == null ? null : r.q("q").trim().toLowerCase(Locale.ROOT);
        for (JsonObject o : items) {
            if (filter && !matches(o, r.q("filter"), r.me)) continue;
            if (filter && !isBlank(q) && !(contains(o, "title", q) || contains(o, "description", q)
                    || contains(o, "username", q) || contains(o, "payload.message", q))) continue;
            l.add(o);
        }
        String sort = r.q("sort") == null ? defaultSort : r.q("sort");
        if (!isBlank(sort)) {
            Comparator<JsonObject> c = null;
            for (String k : sort.split(",")) {
                String f = k.trim().replaceFirst("^[-+]", "");
                Comparator<JsonObject> one = (a, b) -> compare(path(a, f), path(b, f));
                if (k.trim().startsWith("-")) one = one.reversed();
                c = c == null ? one : c.thenComparing(one);
            }
            l.sort(c);
        }
        int perPage = r.intQ("per_page", -1), page = r.intQ("page", -1), skip = r.intQ("skip", -1), limit = r.intQ("limit", -1);
        long from = 0, count = Long.MAX_VALUE;
        if (perPage > 0) {
            count = perPage;
            from = (long) (Math.max(page, 1) - 1) * perPage;
        }
        if (skip >= 0) from = skip;
        if (limit > 0) count = limit;
        JsonArray out = new JsonArray();
        for (long i = from; i < l.size() && i - from < count; i++) out.add(project(l.get((int) i), r.q("fields")));
        Reply reply = new Reply(200, out);
        reply.total = l.size();
        return reply;
    }

    /** Clauses "field:value", "field:$in:a|b", "field:$ne:value", "field:$regex:value", joined by commas; "$me" is the caller. */
    private static boolean matches(JsonObject o, String filter, String me) {
        if (isBlank(filter)) return true;
        for (String clause : filter.split(",")) {
            int i = clause.indexOf(':');
            if (i <= 0) throw new HttpError(400, "invalid-filter", "bad filter clause '" + clause + "'");
            String field = clause.substring(0, i).trim(), rest = clause.substring(i + 1), op = "$eq";
            int j = rest.indexOf(':');
            if (rest.startsWith("$") && j > 0 && !rest.startsWith("$me")) {
                op = rest.substring(0, j);
                rest = rest.substring(j + 1);
            }
            JsonElement e = path(o, field);
            boolean hit = false;
            for (String value : op.equals("$in") ? rest.split("\\|") : new String[]{rest}) {
                String want = value.equals("$me") ? me : value;
                hit |= op.equals("$regex") ? anyValue(e, s -> java.util.regex.Pattern.compile(want, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(s).find())
                        : anyValue(e, s -> s.equals(want));
            }
            if (op.equals("$ne") ? hit : !hit) return false;
        }
        return true;
    }

    private static boolean anyValue(JsonElement e, java.util.function.Predicate<String> test) {
        if (e == null || e.isJsonNull()) return false;
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) if (anyValue(x, test)) return true;
            return false;
        }
        if (e.isJsonObject()) return anyValue(e.getAsJsonObject().get("_id"), test);
        return test.test(e.getAsString());
    }

    private static boolean contains(JsonObject o, String field, String q) {
        JsonElement e = path(o, field);
        return e != null && e.isJsonPrimitive() && e.getAsString().toLowerCase(Locale.ROOT).contains(q);
    }

    private static JsonElement path(JsonObject o, String dotted) {
        JsonElement e = o;
        for (String part : dotted.split("\\.")) {
            if (e == null || !e.isJsonObject()) return null;
            e = e.getAsJsonObject().get(part);
        }
        return e;
    }

    private static int compare(JsonElement a, JsonElement b) {
        boolean na = a == null || a.isJsonNull() || !a.isJsonPrimitive(), nb = b == null || b.isJsonNull() || !b.isJsonPrimitive();
        if (na || nb) return na == nb ? 0 : na ? -1 : 1;
        JsonPrimitive pa = a.getAsJsonPrimitive(), pb = b.getAsJsonPrimitive();
        if (pa.isNumber() && pb.isNumber()) return Double.compare(pa.getAsDouble(), pb.getAsDouble());
        return pa.getAsString().compareTo(pb.getAsString());
    }

    /** Top-level projection; "_id" is always kept, and a field "x" also keeps "x_ts". */
    private static JsonObject project(JsonObject o, String fields) {
        if (isBlank(fields)) return o;
        JsonObject out = new JsonObject();
        out.add("_id", o.get("_id"));
        for (String f : fields.split(",")) {
            String top = f.trim().split("\\.")[0];
            for (String k : new String[]{top, top + "_ts"}) if (o.has(k)) out.add(k, o.get(k));
        }
        return out;
    }

    // ---- helpers ----

    static String requireUser(Req r) {
        if (r.me == null) throw new HttpError(401, "auth/required", "A Bearer token is required");
        return r.me;
    }

    void stamp(JsonObject o) {
        long now = System.currentTimeMillis();
        o.addProperty("created_ts", now / 1000);
        o.addProperty("created", ISO.format(Instant.ofEpochMilli(now)));
    }

    String newId() {
        return String.format(Locale.ROOT, "%08x%016x", System.currentTimeMillis() / 1000, ++sequence);
    }

    private String secret() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    /** The lock that guards the store. */
    Object lock() {
        return users;
    }

    static JsonArray array(List<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(x -> a.add(x.deepCopy()));
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String strOr(JsonObject o, String key, String fallback) {
        String s = str(o, key);
        return s == null ? fallback : s;
    }

    private static long num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) return 0;
        try {
            return (long) e.getAsDouble();
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
