// Stand-in for the app's videos server, on this machine: link.json answers with the address of
// the video list, and that address answers with the list read from a data file.
package videos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class VideosServer {
    static final String LINK_PATH = "/daily_yoga/link.json";
    static final String LIST_PATH = "/daily_yoga/videos.json";

    private final HttpServer server;

    public VideosServer(Path list) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(LINK_PATH, exchange -> reply(exchange, "{\"link\": \"" + address(LIST_PATH) + "\"}"));
        server.createContext(LIST_PATH, exchange -> reply(exchange, new String(Files.readAllBytes(list), StandardCharsets.UTF_8)));
        server.start();
    }

    /** The address the app asks first. */
    public String linkAddress() {
        return address(LINK_PATH);
    }

    private String address(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
