package in.bravebex.stubs.social;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import in.bravebex.stubs.social.SocialServer.HttpError;
import in.bravebex.stubs.social.SocialServer.Reply;
import in.bravebex.stubs.social.SocialServer.Req;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Replacement for the pulse part of the social backend and for the news sites it reads, served by
 * {@link SocialServer} under the same base URL. It keeps its data in memory and computes every
 * answer from the request and that data, with the JSON shapes that PulseApiHandler, InboxApiHandler,
 * ReadabilityHandler and FacebookUploadHandler send and parse:
 * <ul>
 * <li>{@code GET|POST sources} (a source already known by its rssUrl or url answers 409 with it in
 * {@code payload.source}), {@code GET|POST decks}, {@code PUT|DELETE decks/{id}} (owner only; 204),
 * {@code GET|POST users/me/decks} ({@code [{_id, type, show, delete}]}), {@code POST
 * users/me/onboarding_decks {categories}} (adds the public decks of those categories).</li>
 * <li>{@code POST inbox {type, payload}}; {@code POST uploads/resource}, {@code PUT uploads/resource/{id}} (201);
 * an upload is a resource that {@code GET resources} lists.</li>
 * <li>{@code GET readability?url=} and {@code GET readability/refused_domains}, with an {@code X-Readability}
 * key: the article (title, author, imageUrl, content) is read from the page at that URL, and the page's
 * status goes into the {@code x-remote-status} answer header.</li>
 * <li>News pages: {@code GET site/{name}} (an HTML page that links its RSS feed), {@code GET site/{name}/rss}
 * (RSS 2.0) and {@code GET site/{name}/{article}} (the article page).</li>
 * </ul>
 */
public final class PulseRoutes {
    private static final DateTimeFormatter RFC_822 = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final SocialServer server;
    private final List<JsonObject> sources = new ArrayList<>();
    private final Map<String, JsonObject> decks = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> userDecks = new HashMap<>();
    private final List<JsonObject> inbox = new ArrayList<>();
    private final Map<String, JsonObject> uploads = new LinkedHashMap<>();
    private final Set<String> refusedDomains = Set.of("paywall.example", "video-only.example");
    /** News sites: name to {title, description, articles: [{slug, title, author, date, category, image, text}]}. */
    private final Map<String, JsonObject> sites = new LinkedHashMap<>();

    PulseRoutes(SocialServer server) {
        this.server = server;
        site("vrnews", "VR News Daily", "Headsets, games and 360 video.",
                new String[]{"headset-prices-fall", "Headset prices fall again", "Ada Lens", "2017-05-02T09:00:00Z", "hardware",
                        "Standalone headsets cost less than a console this spring. Shops expect a busy summer."},
                new String[]{"horror-in-360", "Why horror works in 360", "Max Dread", "2017-05-03T18:30:00Z", "video",
                        "Nothing is scarier than the part of the room you are not looking at."});
    }

    private void site(String name, String title, String description, String[]... articles) {
        JsonObject site = new JsonObject();
        site.addProperty("title", title);
        site.addProperty("description", description);
        JsonArray list = new JsonArray();
        String[] keys = {"slug", "title", "author", "date", "category", "text"};
        for (String[] a : articles) {
            JsonObject o = new JsonObject();
            for (int i = 0; i < keys.length; i++) o.addProperty(keys[i], a[i]);
            list.add(o);
        }
        site.add("articles", list);
        sites.put(name, site);
    }

    /** What the app sent: the inbox items. */
    public JsonObject snapshot() {
        synchronized (server.lock()) {
            JsonObject o = new JsonObject();
            o.add("inbox", SocialServer.array(inbox));
            return o;
        }
    }

    /** The routes that read no store (pages, readability), answered outside the store's lock; null for the others. */
    Reply unlocked(Req r) {
        List<String> p = r.path;
        if (p.isEmpty() || !r.method.equals("GET")) return null;
        if (p.get(0).equals("site") && p.size() >= 2) return page(r);
        if (!p.get(0).equals("readability")) return null;
        if (SocialServer.isBlank(r.headers.getFirst("X-Readability")))
            throw new HttpError(401, "readability/key-required", "The X-Readability key is required");
        if (p.size() == 2 && p.get(1).equals("refused_domains")) {
            JsonArray a = new JsonArray();
            refusedDomains.stream().sorted().forEach(a::add);
            return new Reply(200, a);
        }
        if (p.size() == 1) return readability(r.q("url"));
        return null;
    }

    Reply route(Req r) {
        List<String> p = r.path;
        int n = p.size();
        String m = r.method, head = p.get(0);
        if (head.equals("users")) {
            if (p.get(2).equals("onboarding_decks") && m.equals("POST")) return onboarding(r, r.me);
            if (m.equals("GET")) return myDecks(r, SocialServer.requireUser(r));
            if (m.equals("POST")) return updateMyDecks(r, SocialServer.requireUser(r));
        } else if (head.equals("sources") && n == 1) {
            if (m.equals("GET")) return server.list(new ArrayList<>(sources), r, "title", true);
            if (m.equals("POST")) return addSource(r);
        } else if (head.equals("decks")) {
            if (n == 1 && m.equals("GET")) return listDecks(r);
            if (n == 1 && m.equals("POST")) return saveDeck(r, null);
            if (n == 2 && m.equals("PUT")) return saveDeck(r, ownDeck(r, p.get(1)));
            if (n == 2 && m.equals("DELETE")) return removeDeck(ownDeck(r, p.get(1)));
        } else if (head.equals("inbox") && n == 1 && m.equals("POST")) {
            JsonObject item = new JsonObject();
            item.addProperty("_id", server.newId());
            item.addProperty("type", required(r.body, "type"));
            item.add("payload", r.body.get("payload"));
            if (r.me != null) item.addProperty("userId", r.me);
            server.stamp(item);
            inbox.add(item);
            return created(200, "item", item);
        } else if (head.equals("uploads") && n >= 2 && p.get(1).equals("resource")) {
            if (n == 2 && m.equals("POST")) return addUpload(r);
            if (n == 3 && m.equals("PUT")) return updateUpload(r, p.get(2));
        }
        throw new HttpError(404, "not-found", "No endpoint " + m + " /" + String.join("/", p));
    }

    // ---- sources and decks ----

    private Reply addSource(Req r) {
        String me = SocialServer.requireUser(r);
        JsonObject b = body(r);
        required(b, "title");
        for (JsonObject known : sources)
            if (sameFeed(known, b, "rssUrl") || sameFeed(known, b, "url")) {
                JsonObject payload = new JsonObject();
                payload.add("source", known.deepCopy());
                JsonObject o = new JsonObject();
                o.addProperty("success", false);
                o.addProperty("code", "sources/already-exists");
                o.add("payload", payload);
                return new Reply(409, o);
            }
        JsonObject source = b.deepCopy();
        source.addProperty("_id", server.newId());
        if (!source.has("type")) source.addProperty("type", "unspecified");
        source.addProperty("owner", me);
        server.stamp(source);
        sources.add(source);
        return created(200, "source", source);
    }

    private static boolean sameFeed(JsonObject a, JsonObject b, String key) {
        String x = SocialServer.str(a, key);
        return !SocialServer.isBlank(x) && x.equalsIgnoreCase(SocialServer.str(b, key));
    }

    private Reply listDecks(Req r) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject d : decks.values())
            if (d.get("public").getAsBoolean() || SocialServer.str(d, "owner").equals(r.me)) views.add(deckView(d));
        return server.list(views, r, "title", true);
    }

    /** A new deck (deck null) or the owner's changes to one; sources and referred decks are ids. */
    private Reply saveDeck(Req r, JsonObject deck) {
        String me = SocialServer.requireUser(r);
        JsonObject b = body(r);
        if (deck == null) {
            required(b, "title");
            deck = new JsonObject();
            deck.addProperty("_id", server.newId());
            deck.addProperty("type", "custom");
            deck.addProperty("owner", me);
            deck.addProperty("public", false);
            deck.addProperty("layout", "grid");
            deck.add("sources", new JsonArray());
            deck.add("referredDecks", new JsonArray());
            server.stamp(deck);
            decks.put(SocialServer.str(deck, "_id"), deck);
            myList(me).add(entry(deck, true));
        }
        for (String key : new String[]{"title", "category", "public", "layout", "sources", "referredDecks"})
            if (b.has(key)) deck.add(key, b.get(key).deepCopy());
        for (JsonElement id : deck.getAsJsonArray("sources"))
            if (source(id.getAsString()) == null) throw new HttpError(400, "decks/unknown-source", "No source " + id.getAsString());
        return created(200, "deck", deck);
    }

    private Reply removeDeck(JsonObject deck) {
        String id = SocialServer.str(deck, "_id");
        decks.remove(id);
        for (List<JsonObject> list : userDecks.values()) list.removeIf(e -> id.equals(SocialServer.str(e, "_id")));
        return new Reply(204, null);
    }

    private JsonObject ownDeck(Req r, String id) {
        String me = SocialServer.requireUser(r);
        JsonObject deck = decks.get(id);
        if (deck == null) throw new HttpError(404, "decks/not-found", "No deck " + id);
        if (!me.equals(SocialServer.str(deck, "owner"))) throw new HttpError(403, "decks/forbidden", "Only the owner may change a deck");
        return deck;
    }

    private Reply myDecks(Req r, String me) {
        List<JsonObject> views = new ArrayList<>();
        for (JsonObject e : myList(me)) {
            JsonObject v = deckView(decks.get(SocialServer.str(e, "_id")));
            v.add("type", e.get("type"));
            v.add("show", e.get("show"));
            views.add(v);
        }
        return server.list(views, r, null, false);
    }

    private Reply updateMyDecks(Req r, String me) {
        if (r.array == null) throw new HttpError(400, "invalid-body", "an array of {_id, type, show, delete} is required");
        List<JsonObject> list = myList(me);
        for (JsonElement e : r.array) {
            JsonObject item = e.getAsJsonObject();
            String id = required(item, "_id");
            if (!decks.containsKey(id)) throw new HttpError(404, "decks/not-found", "No deck " + id);
            list.removeIf(x -> id.equals(SocialServer.str(x, "_id")));
            if (!(item.has("delete") && item.get("delete").getAsBoolean()))
                list.add(entry(decks.get(id), !item.has("show") || item.get("show").getAsBoolean()));
        }
        return created(200, "decks", SocialServer.array(list));
    }

    /** Adds the public decks of the categories to the caller's decks; signed out, it only counts them. */
    private Reply onboarding(Req r, String me) {
        JsonArray categories = body(r).getAsJsonArray("categories");
        if (categories == null) throw new HttpError(400, "invalid-body", "categories are required");
        List<JsonObject> list = me == null ? new ArrayList<>() : myList(me);
        int added = 0;
        for (JsonObject d : decks.values()) {
            String id = SocialServer.str(d, "_id");
            if (d.get("public").getAsBoolean() && d.has("category") && categories.contains(d.get("category"))
                    && list.stream().noneMatch(x -> id.equals(SocialServer.str(x, "_id")))) {
                list.add(entry(d, true));
                added++;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("added", added);
        return new Reply(200, o);
    }

    private List<JsonObject> myList(String me) {
        return userDecks.computeIfAbsent(me, k -> new ArrayList<>());
    }

    private static JsonObject entry(JsonObject deck, boolean show) {
        JsonObject e = new JsonObject();
        e.add("_id", deck.get("_id"));
        e.add("type", deck.get("type"));
        e.addProperty("show", show);
        return e;
    }

    /** A deck as the lists give it: its sources as objects and its owner as a profile. */
    private JsonObject deckView(JsonObject deck) {
        JsonObject v = deck.deepCopy();
        JsonArray full = new JsonArray();
        for (JsonElement id : deck.getAsJsonArray("sources")) full.add(source(id.getAsString()).deepCopy());
        v.add("sources", full);
        JsonObject owner = server.userRef(SocialServer.str(deck, "owner"));
        if (owner != null) v.add("owner", owner);
        return v;
    }

    private JsonObject source(String id) {
        for (JsonObject s : sources) if (id.equals(SocialServer.str(s, "_id"))) return s;
        return null;
    }

    // ---- uploads ----

    private Reply addUpload(Req r) {
        String me = SocialServer.requireUser(r);
        JsonObject b = body(r);
        String id = required(b, "resourceId");
        required(b, "title");
        if (uploads.containsKey(id)) throw new HttpError(409, "uploads/already-exists", "Resource " + id + " is uploaded");
        // The upload is the resource itself, so GET resources lists and filters it.
        JsonObject upload = server.upsertResource(id, b);
        b.entrySet().forEach(e -> upload.add(e.getKey(), e.getValue().deepCopy()));
        upload.remove("resourceId");
        upload.addProperty("owner", me);
        uploads.put(id, upload);
        return created(201, "upload", upload);
    }

    private Reply updateUpload(Req r, String id) {
        String me = SocialServer.requireUser(r);
        JsonObject upload = uploads.get(id);
        if (upload == null) throw new HttpError(404, "uploads/not-found", "No upload " + id);
        if (!me.equals(SocialServer.str(upload, "owner"))) throw new HttpError(403, "uploads/forbidden", "Only the owner may change an upload");
        body(r).entrySet().forEach(e -> upload.add(e.getKey(), e.getValue().deepCopy()));
        return created(201, "upload", upload);
    }

    // ---- readability and pages ----

    private Reply readability(String url) {
        URI uri;
        try {
            uri = URI.create(url == null ? "" : url.trim());
        } catch (IllegalArgumentException e) {
            uri = null;
        }
        if (uri == null || uri.getHost() == null || !uri.getScheme().startsWith("http"))
            throw new HttpError(400, "readability/invalid-url", "url must be an http(s) URL");
        for (String d : refusedDomains)
            if (uri.getHost().equals(d) || uri.getHost().endsWith("." + d)) throw new HttpError(403, "readability/refused", "Refused domain " + d);
        int status;
        String html;
        try {
            HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                html = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = c.getContentType();
            if (status / 100 == 2 && (type == null || !type.contains("html")))
                throw new HttpError(422, "readability/not-html", "The page is not HTML");
        } catch (IOException e) {
            throw new HttpError(422, "readability/unreachable", "Cannot read " + url);
        }
        JsonObject o = new JsonObject();
        if (status / 100 == 2) {
            Document doc = Jsoup.parse(html, uri.toString());
            o.addProperty("title", firstOf(doc.select("meta[property=og:title]").attr("content"), doc.title()));
            o.addProperty("author", doc.select("meta[name=author]").attr("content"));
            Element img = doc.selectFirst("article img[src]");
            o.addProperty("imageUrl", firstOf(doc.select("meta[property=og:image]").attr("abs:content"), img == null ? "" : img.absUrl("src")));
            Element article = doc.selectFirst("article");
            o.addProperty("content", (article != null ? article : doc.body()).html());
        }
        Reply reply = new Reply(200, o);
        reply.headers.put("x-remote-status", String.valueOf(status));
        return reply;
    }

    private static String firstOf(String a, String b) {
        return SocialServer.isBlank(a) ? b : a;
    }

    private Reply page(Req r) {
        List<String> p = r.path;
        JsonObject site = sites.get(p.get(1));
        if (site == null || p.size() > 3) throw new HttpError(404, "not-found", "No page /" + String.join("/", p));
        String base = "http://" + r.headers.getFirst("Host") + "/site/" + p.get(1);
        String title = SocialServer.str(site, "title");
        StringBuilder out = new StringBuilder();
        if (p.size() == 2) {
            out.append("<html><head><title>").append(esc(title)).append("</title>")
                    .append("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"").append(esc(title))
                    .append("\" href=\"/site/").append(p.get(1)).append("/rss\"></head><body><h1>").append(esc(title)).append("</h1>");
            for (JsonElement e : site.getAsJsonArray("articles"))
                out.append("<p><a href=\"").append(base).append('/').append(SocialServer.str(e.getAsJsonObject(), "slug")).append("\">")
                        .append(esc(SocialServer.str(e.getAsJsonObject(), "title"))).append("</a></p>");
            return text(out.append("</body></html>"), "text/html; charset=utf-8");
        }
        if (p.get(2).equals("rss")) {
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>").append(esc(title))
                    .append("</title><link>").append(base).append("</link><description>").append(esc(SocialServer.str(site, "description")))
                    .append("</description>");
            for (JsonElement e : site.getAsJsonArray("articles")) {
                JsonObject a = e.getAsJsonObject();
                ZonedDateTime date = ZonedDateTime.parse(SocialServer.str(a, "date")).withZoneSameInstant(ZoneOffset.UTC);
                out.append("<item><title>").append(esc(SocialServer.str(a, "title"))).append("</title><link>").append(base).append('/')
                        .append(SocialServer.str(a, "slug")).append("</link><description>").append(esc(SocialServer.str(a, "text")))
                        .append("</description><author>").append(esc(SocialServer.str(a, "author"))).append("</author><category>")
                        .append(esc(SocialServer.str(a, "category"))).append("</category><pubDate>").append(RFC_822.format(date))
                        .append("</pubDate></item>");
            }
            return text(out.append("</channel></rss>"), "application/rss+xml; charset=utf-8");
        }
        for (JsonElement e : site.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            if (!p.get(2).equals(SocialServer.str(a, "slug"))) continue;
            out.append("<html><head><title>").append(esc(SocialServer.str(a, "title"))).append(" - ").append(esc(title))
                    .append("</title><meta name=\"author\" content=\"").append(esc(SocialServer.str(a, "author")))
                    .append("\"></head><body><nav>").append(esc(title)).append("</nav><article><h1>").append(esc(SocialServer.str(a, "title")))
                    .append("</h1><p>").append(esc(SocialServer.str(a, "text"))).append("</p></article></body></html>");
            return text(out, "text/html; charset=utf-8");
        }
        throw new HttpError(404, "not-found", "No article " + p.get(2));
    }

    private static Reply text(CharSequence body, String type) {
        Reply reply = new Reply(200, null);
        reply.text = body.toString();
        reply.type = type;
        return reply;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- helpers ----

    private static JsonObject body(Req r) {
        if (r.body == null) throw new HttpError(400, "invalid-body", "a JSON object body is required");
        return r.body;
    }

    private static String required(JsonObject o, String key) {
        String v = SocialServer.str(o, key);
        if (SocialServer.isBlank(v)) throw new HttpError(400, "invalid-body", key + " is required");
        return v;
    }

    private static Reply created(int status, String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add(key, value.deepCopy());
        return new Reply(status, o);
    }
}
