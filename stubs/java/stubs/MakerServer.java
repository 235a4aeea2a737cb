// Stand-in for the app maker's own servers, which can't be had here: on a loopback port it serves
// the remote configuration from stubs/data/config.json, and the line activation check, which refuses
// every device as the real server refuses one it doesn't know. The app reaches it when the
// cybevio.maker.url system property names its base URL.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MakerServer {

    static final Path DATA = Path.of("stubs", "data");

    private final HttpServer server;

    public MakerServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/player/config", exchange ->
                reply(exchange, 200, "application/json", Files.readAllBytes(DATA.resolve("config.json"))));
        server.createContext("/api/line/activate", exchange -> reply(exchange, 404, "application/json",
                "{\"success\":false,\"error\":\"Device not registered\"}".getBytes(StandardCharsets.UTF_8)));
        server.start();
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
