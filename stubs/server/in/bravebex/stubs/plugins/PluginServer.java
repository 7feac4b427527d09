package in.bravebex.stubs.plugins;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import in.bravebex.stubs.Loopback;
import in.bravebex.stubs.youtube.YoutubeServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.tools.ToolProvider;

/**
 * Stand-in for the app's video plugin server, for tests and runs (the app reads its base URL from
 * the setting {@code bravebex.pluginsUrl}).
 * <p>
 * A small HTTP server on 127.0.0.1 (free port) that keeps the plugins it holds in memory and
 * computes every answer from the request and them:
 * <ul>
 * <li>{@code GET plugins/list}: the plugins as a JSON array of {@code {uid, title, class}}.</li>
 * <li>{@code GET plugins/<uid>.png}: the plugin's icon, a PNG drawn from its uid.</li>
 * <li>{@code GET plugins/<uid>.apk}: the plugin's archive (its classes).</li>
 * </ul>
 * An unknown path or uid answers 404; {@link #setFailing(boolean)} makes every request answer 500.
 * The built-in plugins are described at {@link #addDefaultData()}.
 */
public final class PluginServer {
    /** The sample plugin's source, beside this file; the build leaves it off the test class path. */
    private static final String SAMPLE_SOURCE = "stubs/server/in/bravebex/stubs/plugins/sample/SamplePlugin.java";
    private static final String SAMPLE_CLASS = "in.bravebex.stubs.plugins.sample.SamplePlugin";

    public record Plugin(String uid, String title, String className, byte[] archive) {}

    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final HttpServer server;
    private volatile boolean failing;

    /** Starts a server with the built-in plugins. */
    public static PluginServer start() {
        PluginServer s = new PluginServer();
        s.addDefaultData();
        return s;
    }

    /** Starts a server that holds no plugin (add them with addPlugin). */
    public PluginServer() {
        server = Loopback.serve("plugin-server", this::handle);
    }

    public String getBaseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }
    public void stop() { Loopback.stop(server); }
    public void setFailing(boolean failing) { this.failing = failing; }
    public void addPlugin(Plugin plugin) { plugins.put(plugin.uid(), plugin); }

    /**
     * The sample plugin (sample/SamplePlugin.java), compiled now into one archive that three
     * entries share: "VR Sampler" opens on its list of videos, "VR Sampler Categories" on its
     * categories and "VR Sampler Search" on the search input.
     */
    public void addDefaultData() {
        byte[] archive = compile(new File(System.getProperty("basedir", "."), SAMPLE_SOURCE));
        addPlugin(new Plugin("sampler", "VR Sampler", SAMPLE_CLASS, archive));
        addPlugin(new Plugin("sampler-categories", "VR Sampler Categories", SAMPLE_CLASS + "$Categories", archive));
        addPlugin(new Plugin("sampler-search", "VR Sampler Search", SAMPLE_CLASS + "$Search", archive));
    }

    /** Compiles a plugin's source with the JDK's compiler against the test class path, into a zip of its classes. */
    public static byte[] compile(File source) {
        try {
            Path classes = Files.createTempDirectory("plugin");
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-proc:none",
                    "-classpath", classPath, "-d", classes.toString(), source.getPath()) != 0) {
                throw new IllegalStateException("plugin does not compile: " + source);
            }
            ByteArrayOutputStream archive = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(archive); Stream<Path> files = Files.walk(classes)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    zip.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            return archive.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Plugin plugin = path.matches("plugins/[\\w-]+\\.(png|apk)")
                    ? plugins.get(path.substring(8, path.length() - 4)) : null;
            if (failing) {
                YoutubeServer.send(ex, 500, "text/plain", "Server Error".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("plugins/list")) {
                JsonArray list = new JsonArray();
                for (Plugin p : List.copyOf(plugins.values())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("uid", p.uid());
                    o.addProperty("title", p.title());
                    o.addProperty("class", p.className());
                    list.add(o);
                }
                YoutubeServer.send(ex, 200, "application/json; charset=UTF-8", list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (plugin != null && path.endsWith(".png")) {
                YoutubeServer.send(ex, 200, "image/png", YoutubeServer.png(plugin.uid(), 128, 128));
            } else if (plugin != null) {
                YoutubeServer.send(ex, 200, "application/vnd.android.package-archive", plugin.archive());
            } else {
                YoutubeServer.send(ex, 404, "text/plain", ("Not Found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
