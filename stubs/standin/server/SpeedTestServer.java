package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the speed-test server (speedtest.netadmin.example), outside server not reachable
 * here: HTTP on 127.0.0.1:8090 serving the files that speedtest/files.txt lists by path and size
 * (HEAD gives the size, GET the bytes), 404 for others.
 */
public class SpeedTestServer {
    public static final int PORT = 8090;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", SpeedTestServer::handle);
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        long size = -1;
        for (String line : Files.readAllLines(Paths.get("stubs/standin/server/speedtest/files.txt"), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && fields[0].equals(exchange.getRequestURI().getPath())) {
                size = Long.parseLong(fields[1]);
            }
        }
        if (size < 0) {
            exchange.sendResponseHeaders(404, -1);
        } else if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(size));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, size);
            byte[] chunk = new byte[64 * 1024];
            for (int i = 0; i < chunk.length; i++) {
                chunk[i] = (byte) i;
            }
            try (OutputStream out = exchange.getResponseBody()) {
                for (long left = size; left > 0; left -= chunk.length) {
                    out.write(chunk, 0, (int) Math.min(left, chunk.length));
                }
            }
        }
        exchange.close();
    }
}
