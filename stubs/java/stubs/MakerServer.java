// Stand-in for the app maker's own servers, which can't be had here: on a loopback port it serves
// the remote configuration from stubs/data/config.json, and the update check and package download
// from stubs/data/update.json (the newest release). The app reaches it when the
// cybevio.maker.url system property names its base URL.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MakerServer {

    static final Path DATA = Path.of("stubs", "data");

    private final HttpServer server;
    private final Path updateFile;

    public MakerServer() throws IOException {
        this(DATA.resolve("update.json"));
    }

    /** Serves the newest release from the given file instead of stubs/data/update.json. */
    public MakerServer(Path updateFile) throws IOException {
        this.updateFile = updateFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/player/config", exchange ->
                reply(exchange, 200, "application/json", Files.readAllBytes(DATA.resolve("config.json"))));
        server.createContext("/api/player/update", this::update);
        server.start();
    }

    /**
     * /api/player/update?version_code=N: whether the newest release is newer than N, forced when N is
     * below its min_version_code. /api/player/update/apk?version_code=N: the package of release N,
     * which only the newest has.
     */
    private void update(HttpExchange exchange) throws IOException {
        JsonObject newest = JsonParser.parseString(Files.readString(updateFile)).getAsJsonObject();
        int newestCode = newest.get("version_code").getAsInt();
        String query = exchange.getRequestURI().getQuery();
        int asked;
        try {
            asked = Integer.parseInt(query.replaceFirst("^.*\\bversion_code=(\\d+).*$", "$1"));
        } catch (RuntimeException e) {
            reply(exchange, 400, "application/json", error("version_code is required"));
            return;
        }
        if (exchange.getRequestURI().getPath().endsWith("/apk")) {
            if (asked != newestCode) {
                reply(exchange, 404, "application/json", error("No package for version " + asked));
            } else {
                reply(exchange, 200, "application/vnd.android.package-archive", apk(newest));
            }
            return;
        }
        JsonObject out = new JsonObject();
        out.addProperty("available", newestCode > asked);
        out.addProperty("version_name", newest.get("version_name").getAsString());
        out.addProperty("notes", newest.get("notes").getAsString());
        out.addProperty("force", asked < newest.get("min_version_code").getAsInt());
        out.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host")
                + "/api/player/update/apk?version_code=" + newestCode);
        reply(exchange, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The release's package: a zip naming its version, with a body large enough to report progress. */
    private static byte[] apk(JsonObject release) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setLevel(0);
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(release.get("version_name").getAsString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[64 * 1024]);
        }
        return bytes.toByteArray();
    }

    private static byte[] error(String message) {
        JsonObject out = new JsonObject();
        out.addProperty("error", message);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
