package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the public host that the network checks time over HTTPS (www.baidu.com), outside
 * server not reachable here: HTTPS on 127.0.0.1:443 (Port443) that answers GET with the files
 * under probe/HOST/ ("/" is index.html), 404 for anything else.
 */
public class ProbeServer {
    private static final Path DATA = Paths.get("stubs/standin/server/probe");

    public static void start() throws Exception {
        Port443.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Path file = DATA.resolve(host).resolve(path.equals("/") ? "index.html" : path.substring(1)).normalize();
        boolean found = "GET".equals(exchange.getRequestMethod()) && !host.isEmpty() && !host.contains("/")
                && file.startsWith(DATA.resolve(host)) && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
